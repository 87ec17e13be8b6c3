/*
 * Inserts a chosen completion item for a session by passing both, plus the calling plugin scope,
 * to insertItem.
 */
package fleet.frontend.code.completion.ui

import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.kernel.plugins.PluginScope

internal suspend fun PluginScope.insertCompletionItem(
  completionState: CompletionSessionEntity,
  item: AdjustedCompletionItem,
) {
  insertItem(completionState, item, this)
}
