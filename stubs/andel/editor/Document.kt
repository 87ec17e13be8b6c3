/*
 * Stand-in for the host's editor model (andel.editor): document snapshots with their edit log,
 * carets and multi-carets.
 */
package andel.editor

import andel.operation.Operation
import andel.operation.composeAll
import andel.text.Text
import andel.text.TextRange

/** The operations that made each version: the one at index i leads from version i to i + 1. */
class EditLog(val operations: List<Operation>) {
  fun since(timestamp: Long): Operation = composeAll(operations.drop(timestamp.toInt()))

  /** The version that the log leads to: the number of its operations. */
  val version: Long get() = operations.size.toLong()

  /** The log as it stood at the version [timestamp]. */
  fun asOf(timestamp: Long): EditLog = EditLog(operations.take(timestamp.toInt()))

  /** The log with [operation] made after its last one; [id] names the edit. */
  fun append(id: fleet.util.UID, operation: Operation): EditLog = EditLog(operations + operation)
}

/** A document as it was at one version. */
interface Document {
  val text: Text
  val timestamp: Long
  val edits: EditLog
}

data class DocumentSnapshot(override val text: Text, override val timestamp: Long, override val edits: EditLog) : Document

data class CaretId(val id: String)

data class CaretPosition(val offset: Long, val selectionStart: Long = offset, val selectionEnd: Long = offset)

data class Caret(val position: CaretPosition, val caretId: CaretId) {
  val offset: Long get() = position.offset
  val selection: TextRange get() = TextRange(position.selectionStart, position.selectionEnd)
  fun hasSelection(): Boolean = position.selectionStart != position.selectionEnd

  /** This caret at [position]. */
  fun move(position: CaretPosition): Caret = copy(position = position)
}

data class MultiCaret(val carets: List<Caret>, val primaryCaretId: CaretId) {
  val primaryCaret: Caret get() = carets.first { it.caretId == primaryCaretId }
}
