/* Stand-in for the host's editor components (fleet.frontend.editor.components): an editor popup made from a popup entity. */
package fleet.frontend.editor.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import fleet.frontend.LocalPluginScope
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.components.editor.EditorPopup

/** The popup that shows this entity with [content]; its composables see [scope] as their plugin's scope. */
fun <E : EditorPopupEntity> E.toEditorPopup(
  scope: PluginScope,
  focusPolicy: PopupFocusPolicy,
  place: PopupPlace = PopupPlace.Bottom,
  content: @Composable NoriaContext.(E) -> Unit,
): EditorPopup {
  val entity = this
  return EditorPopup(focusPolicy, place) {
    CompositionLocalProvider(LocalPluginScope provides scope) { content(entity) }
  }
}
