/* Stand-in for the host's editor model (noria.model.components.editor): the editor's data keys, its popups, markup data and colour scheme. */
package noria.model.components.editor

import andel.operation.CapturedOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import fleet.frontend.editor.EditorModel
import fleet.frontend.editor.components.EditorPopupEntity
import noria.NoriaContext
import noria.model.DataKey
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace

object EditorDataKeys {
  /** The offset that a pointer event (a click) aimed at. */
  val targetOffset: DataKey<CapturedOffset> = DataKey("targetOffset")
  val editorModel: DataKey<EditorModel> = DataKey("editorModel")
  /** The popup that has the focus. */
  val editorPopup: DataKey<EditorPopupEntity> = DataKey("editorPopup")
}

/**
 * A popup as the editor shows it: whether it takes the focus, where it goes relative to its anchor
 * ([placeAbove] moves it where it shows above), and its content.
 */
class EditorPopup(
  val focusPolicy: PopupFocusPolicy,
  val place: PopupPlace = PopupPlace.Bottom,
  val placeAbove: ((DpOffset, DpSize) -> DpOffset)? = null,
  val content: @Composable NoriaContext.() -> Unit,
)

/** What a markup interval carries: its look (none for markup that only marks), and which look wins where they overlap. */
interface MarkupData {
  fun attributesKey(): TextAttributesKey? = null
  val priority: Int get() = 0
}

/** The look of a text range, named by the scheme; as markup data, it is its own look. */
data class TextAttributesKey(val name: String) : MarkupData {
  override fun attributesKey(): TextAttributesKey = this
  override fun toString(): String = name
}

/** The colour scheme's keys. */
object editorScheme {
  val deprecated = TextAttributesKey("deprecated")
  val searchResult = TextAttributesKey("searchResult")
  val snippet = TextAttributesKey("snippet")
  val snippetSelected = TextAttributesKey("snippetSelected")
}
