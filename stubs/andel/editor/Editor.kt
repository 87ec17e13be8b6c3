/* Stand-in for the host's editor components (andel.editor): what the editor holds for a component entity, and the keys it holds them under. */
package andel.editor

import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import andel.text.replaceOperation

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
