/*
 * Builds the undo attributes that open a block; blockOpen holds only Unit, while session and log
 * tags match the closing key.
 */
package fleet.frontend.code.daemon.ui

import andel.undo.UndoBlockStart
import andel.undo.UndoGroupAttributes

import fleet.util.UID

private class AltEnterBlockStartGroupKey(val sessionId: UID) : UndoBlockStart {
  override fun toAttributes(): UndoGroupAttributes {
    return UndoGroupAttributes
      .with(UndoGroupAttributes.blockOpen, Unit)
      .with(UndoGroupAttributes.refactoringSession, sessionId)
      .with(UndoGroupAttributes.includeIntoLog, true)
  }
}
