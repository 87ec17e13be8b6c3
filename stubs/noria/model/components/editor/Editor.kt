/* Stand-in for the host's editor model (noria.model.components.editor): markup looks, the editor's colour scheme keys, the popup data key, popups. */
package noria.model.components.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import fleet.frontend.editor.components.EditorPopupEntity
import noria.NoriaContext
import noria.model.DataKey
import noria.model.PopupFocusPolicy

/** The look of a text range, named by the scheme. */
data class TextAttributesKey(val name: String) {
  override fun toString(): String = name
}

/** What a markup interval carries: its look (none for markup that only marks), and which look wins where they overlap. */
interface MarkupData {
  fun attributesKey(): TextAttributesKey?
  val priority: Int
}

/** The colour scheme's keys. */
object editorScheme {
  val snippet = TextAttributesKey("snippet")
  val snippetSelected = TextAttributesKey("snippetSelected")
}

object EditorDataKeys {
  /** The popup that has the focus. */
  val editorPopup: DataKey<EditorPopupEntity> = DataKey("editorPopup")
}

/** A popup as the editor shows it: whether it takes the focus, where it goes, and its content. */
class EditorPopup(
  val focusPolicy: PopupFocusPolicy,
  val placeAbove: ((DpOffset, DpSize) -> DpOffset)?,
  val content: @Composable NoriaContext.() -> Unit,
)
