/*
 * Stand-in for the host's undo grouping keys (andel.undo): a command's attributes name the group
 * that its edits join.
 */
package andel.undo

interface UndoGroupKey

data class UndoGroupAttributes(val key: UndoGroupKey)

object TypeUndoGroupKey : UndoGroupKey {
  fun toAttributes(): UndoGroupAttributes = UndoGroupAttributes(this)
}
