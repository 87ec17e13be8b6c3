/*
 * Applied in a change scope when a sub-session yields its first completion item: a secondary
 * sub-session replaces the parent's current one, then the arrival time is stamped and the parent's
 * cancellable editor saga is cleared.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope

import fleet.multiplatform.shims.AtomicRef

import kotlinx.datetime.Clock

internal class FirstItemAppearedChange(
  private val isSecondary: Boolean,
  private val completionSubSession: CompletionSubSession,
  private val firstItemAppearedStamp: AtomicRef<Long>
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.run {
      if (isSecondary) {
        CompletionSessionEntity.logger.debug { "Soft restart: Got first item from new subSession, swapping the subSessions" }
        // Captured before the set below so the replaced sub-session can still be deleted
        // afterwards.
        val oldSubsession = completionSubSession.parentCompletion.subSession
        set(completionSubSession.parentCompletion, CompletionSessionEntity.SubSessionAttr, completionSubSession)
        oldSubsession?.let { delete(it) }
      }
      firstItemAppearedStamp.set(Clock.System.now().toEpochMilliseconds())
      CompletionSessionEntity.logger.trace { "First item has been received, removing the CancellableEditorSagaEntity" }
      // Same order as above: read the reference, clear the attribute, then delete the old entity.
      val oldCancellableSaga = completionSubSession.parentCompletion.cancellableEditorSagaEntity
      set(completionSubSession.parentCompletion, CompletionSessionEntity.CancellableEditorSagaEntityAttr, null)
      oldCancellableSaga?.let { delete(it) }
    }
  }
}
