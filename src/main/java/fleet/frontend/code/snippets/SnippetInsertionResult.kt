/*
 * Represents the outcome of a snippet insertion as a closed set of cases: a successful result
 * holding the snippet entity and an optional undo log entry, or one of three stateless outcomes
 * that carry no data.
 */
package fleet.frontend.code.snippets

import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupReference

sealed class SnippetInsertionResult {
  data class Done(
    val entity: SnippetComponentEntity,
    val undoLogEntry: CustomIndexedValue<UndoGroupReference, DocumentUndoGroup>?,
  ) : SnippetInsertionResult()

  data object DoneNoSnippet : SnippetInsertionResult() {
    override fun toString(): String = "DoneNoSnippet"
  }

  data object Error : SnippetInsertionResult() {
    override fun toString(): String = "Error"
  }

  data object AlreadyPresent : SnippetInsertionResult() {
    override fun toString(): String = "AlreadyPresent"
  }
}
