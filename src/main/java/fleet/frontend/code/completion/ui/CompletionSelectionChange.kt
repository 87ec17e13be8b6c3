/*
 * Records the completion session's selected item when the list cursor lands on a row. The launcher
 * checks the row's cursor flag and runs CompletionSelectionChange through change. The change finds
 * the session's CompletionSessionSelectedItemObserver, or creates it if none exists, and sets its
 * selected item.
 */
package fleet.frontend.code.completion.ui

import noria.ui.components.list.ListItemOpts
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSessionSelectedItemObserver

class CompletionSelectionChange(
  private val completionState: CompletionSessionEntity,
  private val item: AdjustedCompletionItem,
   ) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // If the session entity no longer exists, nothing is written and no observer is created for
    // it.
    if (completionState.exists()) {
      val observers = CompletionSessionSelectedItemObserver.completionSessionAttr.entities(completionState).toList()
      // At most one observer may exist per completion session
      require(observers.size <= 1) {
        "Collection contains more than one matching element: ${observers[0]}, ${observers[1]}"
      }
      // The existing observer is reused, and a new one linked to the session is made only when
      // none exists, which keeps the at-most-one rule.
      val selectedItemObserverHolder = observers.singleOrNull()
                                       ?: change.new(CompletionSessionSelectedItemObserver) {
                                         it.set(CompletionSessionSelectedItemObserver.completionSessionAttr, completionState)
                                       }

      // The indexed setter needs ChangeScope as its receiver, hence change.run.
      change.run {
        selectedItemObserverHolder[CompletionSessionSelectedItemObserver.selectedItemAttr] = item
      }
    }
  }
}

/** What a row starts when the cursor comes to it: the session's selected item is that row's. */
internal fun completionListItemCursorLaunch(
  opts: ListItemOpts,
  completionState: CompletionSessionEntity,
  item: AdjustedCompletionItem,
): suspend CoroutineScope.() -> Unit = {
  if (opts.isCursor()) change(CompletionSelectionChange(completionState, item))
}
