/* Stand-in for the host's editor popups (fleet.frontend.editor.components): a popup entity drawn in its frame. */
package fleet.frontend.editor.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace

/**
 * Draws this popup's [content] as the editor shows it at its anchor; [place] (above or below the
 * anchor) and [focusPolicy] only matter beside a drawn editor, which the shell's render has not.
 */
@Composable
fun <E : EditorPopupEntity> E.toEditorPopup(scope: NoriaContext, place: PopupPlace, focusPolicy: PopupFocusPolicy, content: @Composable NoriaContext.(E) -> Unit) {
  Box(Modifier.padding(4.dp)) { scope.content(this@toEditorPopup) }
}
