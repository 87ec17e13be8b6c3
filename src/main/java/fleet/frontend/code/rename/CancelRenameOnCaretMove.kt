/*
 * Suspends until the session has no verdict and the editor's primary caret is away from the fold's
 * anchor offset. It then logs the move and cancels the rename inside a change.
 */
package fleet.frontend.code.rename

import fleet.common.document.location
import fleet.frontend.editor.multiCaret
import fleet.kernel.change
import fleet.kernel.rete.first
import fleet.kernel.rete.query

internal suspend fun cancelRenameOnCaretMove(entity: RenameInputFoldEntity) {
  val renameEntity = entity.session

  RenameSessionEntity.logger.run { if (isTraceEnabled) trace("anchor for fold ${entity.anchor.offset}") }

  // first { it } resumes on the first true result, for example with anchor 20, caret 21 and no
  // verdict.
  query {
    renameEntity.verdict == null &&
    entity.editor.multiCaret.primaryCaret.offset != entity.anchor.offset
  }.first { it }

  RenameSessionEntity.logger.debug(
    "Rename ${renameEntity.sessionId} cancelled because caret moved from ${entity.anchor.offset} to" +
    "${entity.editor.multiCaret.primaryCaret.offset} in ${entity.editor.document.location}"
  )

  change {
    cancelRename(renameEntity)
  }
}
