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
  val editorViewport: DataKey<IEditorViewport> = DataKey("editorViewport")
  /** Where a popup that an action opens goes, in the editor's coordinates. */
  val originPoint: DataKey<androidx.compose.ui.unit.DpOffset> = DataKey("originPoint")
  /** Set when the action comes from a postline's popup. */
  val postlinePopup: DataKey<Boolean> = DataKey("postlinePopup")
  /** Whether an action that finds nothing to offer tells the user so. */
  val showFeedbackOnEmptyContextActions: DataKey<Boolean> = DataKey("showFeedbackOnEmptyContextActions")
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

/** What a markup interval carries: its look (none for markup that only marks); of two over one char, the higher [priority] wins. */
interface MarkupData {
  fun attributesKey(): TextAttributesKey? = null
  val priority: Int get() = 0
}

/** How markup answers the pointer: a tooltip, or a link while the link modifier is held. */
enum class HoverableKind { Info, HyperLink }

/** A named style of the editor's colour scheme, its own look as markup data; a hoverable one answers the pointer. */
data class TextAttributesKey(val name: String, val hoverableKind: HoverableKind? = null) : MarkupData {
  /** The key of a scheme's style is the style itself. */
  val key: TextAttributesKey get() = this

  override fun attributesKey(): TextAttributesKey = this

  override fun toString(): String = if (hoverableKind == null) name else "$name($hoverableKind)"
}

/** The colour scheme's keys. */
object editorScheme {
  val deprecated = TextAttributesKey("deprecated")
  val searchResult = TextAttributesKey("searchResult")
  val snippet = TextAttributesKey("snippet")
  val snippetSelected = TextAttributesKey("snippetSelected")
  val error = TextAttributesKey("error")
  val identifierUnderCaret = TextAttributesKey("identifierUnderCaret")
  val link = TextAttributesKey("link", HoverableKind.HyperLink)
  val hoveredError = TextAttributesKey("hoveredError")
  val keyword = TextAttributesKey("keyword")
  val `class` = TextAttributesKey("class")
  val string = TextAttributesKey("string")
  val metadata = TextAttributesKey("metadata")
  val field = TextAttributesKey("field")
  val typeParameter = TextAttributesKey("typeParameter")
  val comment = TextAttributesKey("comment")
  val parameter = TextAttributesKey("parameter")
  val variable = TextAttributesKey("variable")
  val staticMethod = TextAttributesKey("staticMethod")
  val speculativeText = TextAttributesKey("speculativeText")
}

/** Where an editor draws its text: the point of an offset, where it is shown. */
interface IEditorViewport {
  fun offsetToPoint(offset: Long): androidx.compose.ui.geometry.Offset?
}

/** The model of a simple editor: its state, which the view reads. */
class EditorModel(val editor: noria.StateCell<andel.editor.SimpleEditorState>)

/** The styles that a tree's highlighting gives ranges of the text. */
class SyntaxHighlighter(val styles: List<Pair<andel.text.TextRange, TextAttributesKey>>)

/** The styles that the highlighter's highlighters give each node of [ast] (the stand-in's trees have a root only). */
fun fleet.frontend.lang.ASTHighlighter.close(ast: fleet.ast.AST<*>): SyntaxHighlighter =
  ast.root().let { root -> SyntaxHighlighter(highlighters.flatMap { it(root) }.map { root.range to it }) }
