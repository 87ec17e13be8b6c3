/* Stand-in for the host's editor data keys (noria.model.components.editor): the focused editor in an action's context. */
package noria.model.components.editor

import andel.operation.CapturedOffset
import androidx.compose.runtime.Composable
import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorModel
import noria.NoriaContext
import noria.model.DataKey
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
object EditorDataKeys {
  /** The offset that a pointer event (a click) aimed at. */
  val targetOffset: DataKey<CapturedOffset> = DataKey("targetOffset")
  val editorModel: DataKey<EditorModel> = DataKey("editorModel")
}

/** A popup of an editor: where it stands, how it takes the focus, and what it draws. */
class EditorPopup(val focusPolicy: PopupFocusPolicy, val place: PopupPlace, val content: @Composable NoriaContext.() -> Unit)

/** What an interval of editor markup carries. */
interface MarkupData

/** A named style of the editor's colour scheme. */
data class TextAttributesKey(val name: String) : MarkupData {
  override fun toString(): String = name
}

class EditorScheme {
  val searchResult = TextAttributesKey("searchResult")
}

val editorScheme = EditorScheme()
