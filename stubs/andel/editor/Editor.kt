/* Stand-in for the host's editor components (andel.editor): what the editor holds for a component entity, and the keys it holds them under. */
package andel.editor

import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import andel.text.replaceOperation
import andel.text.insertOperation

/** A component that the editor holds; [onCommit] runs once its entity is committed. */
interface DocumentComponent {
  fun onCommit() {}
}

/** The key under which an editor holds one kind of component. */
interface EditorComponentKey<T : DocumentComponent>

/** An editor's model. */
interface Editor

/** A document while an edit of it is open: it takes operations. */
interface MutableDocument : Document {
  val entity: fleet.common.document.DocumentEntity

  fun edit(operation: Operation)
}

/** Replaces the range, touching only the part that differs: the same text makes no edit. */
fun MutableDocument.replaceRange(range: TextRange, replacement: CharSequence) {
  val old = text.view().string(range.start.toInt(), range.end.toInt())
  val new = replacement.toString()
  if (old == new) return
  val prefix = old.commonPrefixWith(new).length
  val suffix = old.substring(prefix).commonSuffixWith(new.substring(prefix)).length
  edit(text.view().replaceOperation(range.start.toInt() + prefix, range.end.toInt() - suffix, new.substring(prefix, new.length - suffix)))
}

/** An editor while an edit of it is open: its document takes edits, its carets move (the first position is the primary caret's). */
interface MutableEditor : Editor {
  val document: MutableDocument
  val multiCaret: MultiCaret

  fun setCarets(positions: List<CaretPosition>)
}

fun setCarets(editor: MutableEditor, positions: List<CaretPosition>) = editor.setCarets(positions)

val MutableEditor.primaryCaret: Caret get() = multiCaret.primaryCaret

/** Puts each caret of [carets] where it says; the carets it does not name stay. */
fun MutableEditor.moveCarets(carets: List<Caret>) {
  setCarets(multiCaret.carets.map { caret -> carets.firstOrNull { it.caretId == caret.caretId } ?: caret }.map { it.position })
}

/** What an editor command did. */
enum class EditorCommandType { NAVIGATION, TYPING, OTHER }

/** Where the editor's keyboard focus is: its text, or an input fold. */
sealed class EditorFocusPlace {
  object Text : EditorFocusPlace() {
    override fun toString(): String = "text"
  }

  data class Fold(val fold: andel.lines.Fold) : EditorFocusPlace()
}

/** The chars of [range]. */
fun Text.substring(range: TextRange): String = toString().substring(range.start.toInt(), range.end.toInt())

/** A small editor of its own [text], outside any document (examples in documentation): it draws chars [charWidth] wide. */
class SimpleEditorState(val text: Text, val charWidth: Float)

fun simpleEditor(text: Text, softWrapBuilder: andel.lines.FixedWidthSoftWrapBuilder): SimpleEditorState = SimpleEditorState(text, softWrapBuilder.charWidth)

/** A caret that a move is asked for: [move] says where it goes. */
class CaretMove internal constructor(val caret: Caret) {
  internal var position: CaretPosition = caret.position
  val offset: Long get() = caret.offset

  fun move(position: CaretPosition) {
    this.position = position
  }
}

/** Moves each caret where [body] says. */
fun MutableEditor.moveAllCarets(body: (CaretMove) -> Unit) =
  setCarets(multiCaret.carets.map { caret -> CaretMove(caret).also(body).position })

/** Replaces each caret's selection with its text (one text for all where one is given), the caret after it. */
fun MutableEditor.replaceAtAllCarets(texts: List<String>) {
  val carets = multiCaret.carets
  for ((i, caret) in carets.withIndex().sortedByDescending { it.value.selection.start }) {
    val text = if (texts.size == 1) texts.single() else texts[i]
    document.edit(document.text.view().replaceOperation(caret.selection.start.toInt(), caret.selection.end.toInt(), text))
  }
  setCarets(multiCaret.carets.map { CaretPosition(it.offset) })
}

/** The editor as [body] sees it for one caret: [currentCaret], where it stands now. */
class CaretScope internal constructor(editor: MutableEditor, val currentCaret: Caret) : MutableEditor by editor

/** Runs [body] for each caret, the last one first, so that an edit at one moves none that is still to come. */
fun MutableEditor.runForEachCaret(body: CaretScope.() -> Unit) {
  val ids = multiCaret.carets.sortedByDescending { it.offset }.map { it.caretId }
  for (id in ids) {
    val caret = multiCaret.carets.firstOrNull { it.caretId == id } ?: continue
    CaretScope(this, caret).body()
  }
}

/** How the editor scrolls to a place it navigates to: [Padded] keeps lines above and columns to the right of it in view. */
sealed class EditorScrollKind {
  data class Padded(val lines: Int, val columns: Int) : EditorScrollKind()
}

/** Puts the primary caret at [offset] alone. */
fun MutableEditor.setCaretAtOffset(offset: Long) = setCarets(listOf(CaretPosition(offset)))

/** Inserts each text before its caret (the carets move past what they insert). */
fun MutableEditor.insertBeforeCarets(texts: Map<CaretId, String>) {
  val carets = multiCaret.carets
  val moved = carets.map { caret ->
    CaretPosition(caret.offset + carets.filter { it.offset <= caret.offset }.sumOf { (texts[it.caretId]?.length ?: 0).toLong() })
  }
  for (caret in carets.sortedByDescending { it.offset }) {
    val insert = texts[caret.caretId] ?: continue
    document.edit(document.text.view().insertOperation(caret.offset.toInt(), insert))
  }
  setCarets(moved)
}
