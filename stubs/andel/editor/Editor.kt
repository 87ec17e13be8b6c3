/* Stand-in for the host's editor components (andel.editor): what the editor holds for a component entity, and the keys it holds them under. */
package andel.editor

import andel.text.replaceOperation

/** A component that the editor holds; [onCommit] runs once its entity is committed. */
interface DocumentComponent {
  fun onCommit() {}
}

/** The key under which an editor holds one kind of component. */
interface EditorComponentKey<T : DocumentComponent>

/** A document while an edit of it is open: it takes operations. */
interface MutableDocument : Document {
  val entity: fleet.common.document.DocumentEntity

  fun edit(operation: andel.operation.Operation)
}

fun MutableDocument.replaceRange(range: andel.text.TextRange, replacement: String) {
  edit(text.view().replaceOperation(range.start.toInt(), range.end.toInt(), replacement))
}

/** An editor while an edit of it is open: its document takes edits, its carets move. */
interface MutableEditor {
  val document: MutableDocument
  val multiCaret: MultiCaret

  fun setCarets(positions: List<CaretPosition>)
}

fun setCarets(editor: MutableEditor, positions: List<CaretPosition>) = editor.setCarets(positions)

/** The chars of [range]. */
fun andel.text.Text.substring(range: andel.text.TextRange): String = view().string(range.start.toInt(), range.end.toInt())
