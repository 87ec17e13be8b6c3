/*
 * Builds the renderer that turns a SnippetPopupEntity into an editor popup showing the snippets
 * list, which closes when it loses focus.
 */
package fleet.frontend.code.snippets

import androidx.compose.ui.unit.dp
import fleet.frontend.editor.components.toEditorPopup
import fleet.kernel.plugins.PluginScope
import noria.model.PopupFocusPolicy
import noria.model.components.editor.EditorPopup

/**
 * When the popup is placed above, it is shifted 4dp left of its computed position.
 */
fun snippetPopupEditorRenderer(): PluginScope.(SnippetPopupEntity) -> EditorPopup = { entity: SnippetPopupEntity ->
  entity.toEditorPopup(
    this,
    focusPolicy = PopupFocusPolicy.CloseOnUnfocus,
    placeAbove = { p, _ ->
      p.copy(x = p.x - 4.dp)
    },
    content = { snippetsPopupEntity: SnippetPopupEntity ->
      snippetsPopup(snippetsPopupEntity)
    }
  )
}
