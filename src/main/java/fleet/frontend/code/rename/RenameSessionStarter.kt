/*
 * Drives one rename session for the user who started it by running the rename work in a child job
 * and cancelling that job once the wait on the session ends. The job's finally block does all
 * cleanup in one asynchronous change. It may finish the auto-rename edit, may move the caret,
 * always tries to close the session's undo group, and then runs the shared cleanup.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.document.RefactoringUndoGroupKey
import fleet.common.document.RenameEndUndoGroupKey
import fleet.common.document.textRange
import fleet.frontend.editor.edit
import fleet.frontend.editor.multiCaret
import fleet.frontend.user.currentUser
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.rpc.client.durable
import fleet.util.async.catching
import kotlinx.coroutines.launch

internal suspend fun renameSessionStarter(pluginScope: PluginScope, entity: RenameNewSessionEntity) {
  durable {
    // Sessions started by other users are skipped entirely, so only the initiator's client runs
    // the work and the cleanup.
    if (entity.initiator == currentUser()) {
      val renameJob = launch {
        try {
          // run renaming service and log its failure
          catching { renameSessionWork(entity, pluginScope) }
            .exceptionOrNull()?.let { RenameSessionEntity.logger.error(it) }
        }
        finally {
          // Once the service is no longer running, clean up everything
          // for the rename session
          pluginScope.changeAsync {
            run {
              // The session or its editor may already be gone, and return@run then skips only the
              // editor edits; the shared cleanup below still runs.
              val renameEntity = entity.takeIfExists() ?: return@run
              val editor = renameEntity.initialEditor?.takeIfExists() ?: return@run
              val foldInput = getFoldInput(renameEntity)
              if (foldInput != null) {
                val textRange = renameEntity.leafRangeMarker.textRange
                val start = textRange.start
                val end = textRange.end
                val caretOffset = editor.multiCaret.primaryCaret.offset
                // The caret moves to the end only if it lies in the renamed range, both ends
                // included, and no finish text content exists; for example, with range 10..15 a
                // caret at 15 qualifies and one at 16 does not.
                val moveCaretToEnd = start <= caretOffset && caretOffset <= end &&
                                     entity(RenameFinishText.sessionAttr, renameEntity)?.content == null

                // This finishing edit is applied only for a cancel verdict, and it has its own
                // undo group key.
                if (renameEntity.verdict == RenameSessionUserVerdict.CANCEL) {
                  editor.edit(RefactoringUndoGroupKey(renameEntity.sessionId, "Finish auto rename")) {
                    RenameJobReplaceRange(textRange, foldInput)(this)
                  }
                }

                if (moveCaretToEnd) {
                  // move caret to the end of the name
                  editor.edit(RefactoringUndoGroupKey(renameEntity.sessionId, "Set final caret")) {
                    RenameJobSetCaret(textRange, foldInput)(this)
                  }
                }
              }

              // Undo items are collected after the edits above and passed inside the end-of-rename
              // undo group key.
              val undoOps = collectUndoItems(editor, renameEntity.sessionId)
              renameEntity.initialEditor?.edit(
                RenameEndUndoGroupKey(renameEntity.sessionId, undoOps),
                RenameJobNoop,
              )
            }
            shared {
              RenameJobDeleteSession(entity)(this)
            }
          }
        }
      }
      // The job is cancelled only after this wait returns, so its finally cleanup always follows
      // the wait.
      waitFor {
        RenameCancelableCheck(entity)()
      }
      // The message string is built only when debug logging is on.
      RenameSessionEntity.logger.run { if (isDebugEnabled) debug("Cancel rename, verdict = ${entity.verdict}, state = ${entity.state}, folds = ${entities(RenameInputFoldEntity.sessionAttr, entity)}") }
      renameJob.cancel()
    }
  }
}
