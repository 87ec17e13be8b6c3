/* Stand-in for the host's editor component helpers (noria.ui.components.editor): targets of pointer events, simple editors (their data, model and view), what an editor's data holds beside its text, keys of an editor's data, and the monospaced font's metrics. */
package noria.ui.components.editor

import andel.operation.CapturedOffset
import andel.operation.captureOffset
import fleet.common.document.asDocument
import fleet.compose.theme.keys.textAttrs
import fleet.frontend.editor.EditorModel
import fleet.frontend.editor.multiCaret
import noria.model.ActionContext
import noria.model.components.editor.EditorDataKeys

/** The offset a pointer event aimed at, else the primary caret's, as of the document's current version. */
fun targetOffsetOrPrimaryCaret(targetOffset: CapturedOffset?, editor: EditorModel): CapturedOffset =
  targetOffset ?: editor.entity.document.asDocument().captureOffset(editor.entity.multiCaret.primaryCaret.offset)

fun ActionContext.targetOffsetOrPrimaryCaret(editor: EditorModel): CapturedOffset =
  targetOffsetOrPrimaryCaret(this[EditorDataKeys.targetOffset], editor)

/**
 * Where the pointer rests in an editor: the offset, its point, the markup intervals there, whether
 * only the keyboard modifiers changed since, the modifiers, and whether they select links.
 */
class EditorHoverData(
  val offset: Long,
  val point: androidx.compose.ui.geometry.Offset,
  val intervals: List<andel.intervals.Interval<Long, noria.model.components.editor.MarkupData>>,
  val onlyKeyboardModifiersChanged: Boolean,
  val keyboardModifiers: androidx.compose.ui.input.pointer.PointerKeyboardModifiers,
  val hyperLinkModifier: Boolean = false,
)

/**
 * What an editor draws: its text, with its tree and the tree's highlighting where known, what is told
 * of how to draw it ([meta]: keys such as [PaintCurrentLine]) and its editor settings.
 */
data class EditorData(
  val text: andel.text.Text,
  val ast: fleet.ast.AST<*>?,
  val syntaxHighlighter: noria.model.components.editor.SyntaxHighlighter?,
  val meta: EditorDataMap = EditorDataMap(),
  val settings: EditorDataMap = EditorDataMap(),
)

/** Values by key, changed by copying. */
data class EditorDataMap(private val values: Map<Any, Any?> = emptyMap()) {
  fun assoc(key: Any, value: Any?): EditorDataMap = EditorDataMap(values + (key to value))
  fun dissoc(key: Any): EditorDataMap = EditorDataMap(values - key)
  operator fun contains(key: Any): Boolean = key in values
  operator fun get(key: Any): Any? = values[key]
}

/** Keys of an editor's meta: whether the caret's line is painted, the widget shown where the pointer rests in the gutter, whether chars stand on a grid. */
object PaintCurrentLine
object GutterHoverWidget
object AlignSymbolsByGrid

/** The editor's monospaced font: a char's width in pixels and a line's height. */
class MonospacedFontMetrics(val charWidth: Float, val effectiveLineHeight: androidx.compose.ui.unit.Dp)

fun andel.editor.SimpleEditorState.editorData(editor: noria.StateCell<andel.editor.SimpleEditorState>, theme: fleet.compose.theme.Theme): EditorData =
  EditorData(text, null, null)

fun simpleEditorModel(editor: noria.StateCell<andel.editor.SimpleEditorState>): noria.model.components.editor.EditorModel =
  noria.model.components.editor.EditorModel(editor)

/** Draws a simple editor: its text in the monospaced font, in the scheme's colours of the styles that [highlighters] give its tree. */
@androidx.compose.runtime.Composable
fun noria.NoriaContext.SimpleEditorView(
  model: noria.model.components.editor.EditorModel,
  editorData: EditorData,
  highlighters: List<(fleet.ast.SyntaxNode) -> List<noria.model.components.editor.TextAttributesKey>>,
  ast: fleet.ast.AST<*>?,
) {
  val styled = if (ast == null) editorData else editorData.copy(ast = ast, syntaxHighlighter = fleet.frontend.lang.ASTHighlighter(highlighters).let { h ->
    noria.model.components.editor.SyntaxHighlighter(h.highlighters.flatMap { it(ast.root()) }.map { ast.root().range to it })
  })
  Editor(styled, model, androidx.compose.ui.Modifier)
}

/** Draws the editor's [data]: its text in the monospaced font, styled as its highlighter says. */
@androidx.compose.runtime.Composable
fun noria.NoriaContext.Editor(data: EditorData, model: noria.model.components.editor.EditorModel, modifier: androidx.compose.ui.Modifier) {
  val text = data.text.toString()
  noria.tellShown(text)
  val annotated = androidx.compose.ui.text.buildAnnotatedString {
    append(text)
    for ((range, key) in data.syntaxHighlighter?.styles.orEmpty()) {
      val color = fleet.compose.theme.getTheme().textAttrs(key)?.foregroundColor ?: continue
      addStyle(androidx.compose.ui.text.SpanStyle(color = color), range.start.toInt(), range.end.toInt().coerceAtMost(text.length))
    }
  }
  androidx.compose.foundation.text.BasicText(annotated, modifier,
    style = androidx.compose.ui.text.TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = androidx.compose.ui.unit.TextUnit(13f, androidx.compose.ui.unit.TextUnitType.Sp)))
}

/** The size of a character of a font: its font size. */
data class CharacterMetrics(val fontSize: Float) {
  companion object {
    /** The metrics of the editor's default font size. */
    fun defaultForPreviewsOnly(): CharacterMetrics = CharacterMetrics(13f)
  }
}

/** How the editor draws its caret: a bar as wide as [widthFraction] of a char (a block: 1). */
data class CaretRenderer(val widthFraction: Float)

/** The caret's width in pixels at [density] for chars of [metrics] (a monospaced char is 0.6 of the font size wide). */
fun CaretRenderer.estimateWidth(density: androidx.compose.ui.unit.Density, metrics: CharacterMetrics): Float =
  maxOf(1f, widthFraction * metrics.fontSize * 0.6f) * density.density

/** The width, in pixels, of the area that an editor keeps for its vertical scrollbar: a key of the editor's data. */
object EditorVerticalScrollbarAreaWidth : fleet.util.openmap.BoundedOpenMap.Key<Int>
