/*
 * On each call, returns the newest entry of the current user's undo log for the snippet's editor
 * document, as an undo group with its index.
 */
package fleet.frontend.code.snippets

import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupReference

import fleet.common.document.getUndoLog
import fleet.common.user.UserEntity

internal class LastUndoGroupProvider(
  private val snippetEntity: SnippetComponentEntity,
  private val currentUser: UserEntity,
): () -> CustomIndexedValue<UndoGroupReference, DocumentUndoGroup> {
  override fun invoke(): CustomIndexedValue<UndoGroupReference, DocumentUndoGroup> {
    // The log is read at call time, so each call reflects edits made after construction.
    return snippetEntity.editor.document.getUndoLog(currentUser).last()
  }
}
