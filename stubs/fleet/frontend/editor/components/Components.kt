/* Stand-in for the host's editor popups (fleet.frontend.editor.components): a popup entity drawn in its frame, or made an editor popup; closing all of an editor's popups. */
package fleet.frontend.editor.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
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

/**
 * This popup as the editor shows it, built from the plugin's scope: [placeAbove] moves it where it
 * shows above its anchor; drawn by the shell, only its content shows.
 */
fun <E : EditorPopupEntity> E.toEditorPopup(
  pluginScope: fleet.kernel.plugins.PluginScope,
  focusPolicy: PopupFocusPolicy,
  placeAbove: ((androidx.compose.ui.unit.DpOffset, androidx.compose.ui.unit.DpSize) -> androidx.compose.ui.unit.DpOffset)? = null,
  content: @Composable NoriaContext.(E) -> Unit,
): noria.model.components.editor.EditorPopup {
  val popup = this
  return noria.model.components.editor.EditorPopup(focusPolicy, placeAbove) { Box(Modifier.padding(4.dp)) { content(popup) } }
}

/** Closes every popup of [editor]. */
fun ChangeScope.closeAllPopups(editor: fleet.common.document.EditorEntity) {
  EditorPopupEntity.all().filter { it.editor == editor }.forEach { it.close(this) }
}

@JvmName("closeAllPopupsIn")
fun closeAllPopups(changeScope: ChangeScope, editor: fleet.common.document.EditorEntity) = changeScope.closeAllPopups(editor)
