package fleet.frontend.code.completion.ui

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
  if (index < 5 && item.frozenIndex == Int.MAX_VALUE) {
    change(CompletionSubSessionChange(completionState, subSession, item, index))
  }
}
