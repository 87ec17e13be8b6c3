/*
 * Labels completion edits for undo, with a generic description when none is given. The session id
 * is the merge key, so edits from one session share it.
 */
package fleet.frontend.code.completion

import andel.undo.UndoGroupAttributes

import fleet.common.document.BackendUndoGroupKey
import fleet.util.UID

class CompletionUndoGroupKey(
  val description: String? = null,
  val sessionId: UID,
) : BackendUndoGroupKey() {
  override fun toAttributes(): UndoGroupAttributes {
    return super.toAttributes()
      .with(UndoGroupAttributes.description, description ?: "Codeinsight completion")
      .with(UndoGroupAttributes.mergeKey, sessionId.toString())
  }
}
