/*
 * An undo-group key for alt-enter sessions. It adds three attributes to the backend key's own: a
 * description (defaulting to "AltEnter refactoring"), the session id and inclusion in the log.
 */
package fleet.frontend.code.daemon.ui

import andel.undo.UndoGroupAttributes
import fleet.common.document.BackendUndoGroupKey
import fleet.util.UID

internal class AltEnterUndoGroupKey(val sessionId: UID, val description: String? = null) : BackendUndoGroupKey() {
  override fun toAttributes(): UndoGroupAttributes {
    return super.toAttributes()
      .with(UndoGroupAttributes.description, description ?: "AltEnter refactoring")
      .with(UndoGroupAttributes.refactoringSession, sessionId)
      .with(UndoGroupAttributes.includeIntoLog,true)
  }
}
