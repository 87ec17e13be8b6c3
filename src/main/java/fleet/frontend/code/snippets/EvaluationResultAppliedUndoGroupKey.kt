/*
 * Ends an undo block: its attributes pair the block-close marker with references to the other
 * groups in the block.
 */
package fleet.frontend.code.snippets

import andel.undo.UndoBlockEnd
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference

internal data class EvaluationResultAppliedUndoGroupKey(override val otherBlockElements: List<UndoGroupReference>): UndoBlockEnd {
  override fun toAttributes(): UndoGroupAttributes {
    return UndoGroupAttributes.with(UndoGroupAttributes.blockClose, otherBlockElements)
  }
}
