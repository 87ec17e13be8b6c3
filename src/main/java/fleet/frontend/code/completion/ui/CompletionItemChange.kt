/*
 * Queues a CompletionSubSessionChange for a completion row, but only for rows near the top whose
 * item has not been frozen yet; completionListItemLaunch wraps this call as a coroutine body that
 * a list row can start.
 */
package fleet.frontend.code.completion.ui

import kotlinx.coroutines.CoroutineScope
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.kernel.change

suspend fun completionItemChange(
  index: Int,
  item: AdjustedCompletionItem,
  completionState: CompletionSessionEntity,
  subSession: CompletionSubSession,
) {
  // Both conditions must hold: index 3 with frozenIndex still Int.MAX_VALUE qualifies, while index
  // 5, or an item with any other frozenIndex, queues nothing.
  if (index < 5 && item.frozenIndex == Int.MAX_VALUE) {
    change(CompletionSubSessionChange(completionState, subSession, item, index))
  }
}

/** What a shown row starts: the top rows keep their places as more items arrive. */
internal fun completionListItemLaunch(
  index: Int,
  item: AdjustedCompletionItem,
  completionState: CompletionSessionEntity,
  subSession: CompletionSubSession,
): suspend CoroutineScope.() -> Unit = { completionItemChange(index, item, completionState, subSession) }
