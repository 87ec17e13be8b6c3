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
  val editorViewport: DataKey<IEditorViewport> = DataKey("editorViewport")
}

/** A popup of an editor: where it stands, how it takes the focus, and what it draws. */
class EditorPopup(val focusPolicy: PopupFocusPolicy, val place: PopupPlace, val content: @Composable NoriaContext.() -> Unit)

/** What an interval of editor markup carries: the style it is drawn with; of two over one char, the higher [priority] wins. */
interface MarkupData {
  val priority: Int get() = 0

  fun attributesKey(): TextAttributesKey
}

/** How markup answers the pointer: a tooltip, or a link while the link modifier is held. */
enum class HoverableKind { Info, HyperLink }

/** A named style of the editor's colour scheme; a hoverable one answers the pointer. */
data class TextAttributesKey(val name: String, val hoverableKind: HoverableKind? = null) : MarkupData {
  /** The key of a scheme's style is the style itself. */
  val key: TextAttributesKey get() = this

  override fun attributesKey(): TextAttributesKey = this

  override fun toString(): String = if (hoverableKind == null) name else "$name($hoverableKind)"
}

class EditorScheme {
  val searchResult = TextAttributesKey("searchResult")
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
}

val editorScheme = EditorScheme()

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
