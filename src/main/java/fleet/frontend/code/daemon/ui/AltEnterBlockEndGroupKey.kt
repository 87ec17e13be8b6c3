/*
 * Builds the undo attributes that close a block, listing the block's other groups under blockClose
 * and tagging the refactoring session and log inclusion.
 */
package fleet.frontend.code.daemon.ui

import andel.undo.UndoBlockEnd
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference

import fleet.util.UID

private class AltEnterBlockEndGroupKey(val sessionId: UID, override val otherBlockElements: List<UndoGroupReference>) : UndoBlockEnd {
  override fun toAttributes(): UndoGroupAttributes {
    return UndoGroupAttributes
      .with(UndoGroupAttributes.blockClose, otherBlockElements)
      .with(UndoGroupAttributes.refactoringSession, sessionId)
      .with(UndoGroupAttributes.includeIntoLog, true)
  }

}
