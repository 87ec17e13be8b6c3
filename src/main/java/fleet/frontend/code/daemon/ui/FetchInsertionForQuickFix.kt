/*
 * Fetches the quick-fix result for a fix and its preselected dialogs in a child coroutine, then
 * writes either the result or the failure onto the alt-enter entity through a change. The function
 * returns only after that job finishes, because coroutineScope waits for its children.
 */
package fleet.frontend.code.daemon.ui

import fleet.kernel.change
import fleet.protocol.code.daemon.DaemonApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal suspend fun fetchInsertionForQuickFix(
  daemonFix: DaemonFix,
  preselectedDialogs: List<DaemonApi.DialogInfo>?,
  state: AltEnterEntity,
) {
  coroutineScope {
    launch {
      val newQuickFixResult = try {
        // Null preselected dialogs are fetched as an empty list, but the original nullable value
        // is passed on to both state updates.
        val preselectedDialogsForFetch = preselectedDialogs ?: listOf()
        fetchApplyQuickFix(
          daemonFix,
          false,
          preselectedDialogsForFetch,
          state
        )
      }
      catch (e: CancellationException) {
        AltEnterEntity.logger.debug {
          "Quickfix='${daemonFix.quickFix.name}': cancelled. Caused by $e"
        }
        throw e
      }
      catch (e: Throwable) {
        AltEnterEntity.logger.error(e)
        // remember the failure while keeping the last successful result
        change(FetchInsertionFailureUpdate(state, daemonFix, preselectedDialogs, e))
        return@launch
      }
      AltEnterEntity.logger.debug {
        "Quickfix='${daemonFix.quickFix.name}': got result. side-effects skipped: ${newQuickFixResult.hasPendingSideEffects}; dialogs=${newQuickFixResult.dialogs}; actions=${newQuickFixResult.actions};"
      }
      change(FetchInsertionSuccessUpdate(state, daemonFix, newQuickFixResult, preselectedDialogs))
    }
  }
}
