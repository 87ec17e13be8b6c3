/* Stand-in for the host's editor UI model (noria.model.components.editor): editor popups and markup data with text attributes. */
package noria.model.components.editor

import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace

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
