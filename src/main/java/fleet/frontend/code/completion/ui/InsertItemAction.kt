package fleet.frontend.code.completion.ui

import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.kernel.plugins.PluginScope

private suspend fun insertItemAction(
  completionState: CompletionSessionEntity,
  selected: Any?,
  pluginScope: PluginScope,
  onFirstStageDone: suspend () -> Unit,
) = insertItem(
  completionState,
  (selected as AdjustedCompletionItem),
  pluginScope,
  onFirstStageDone,
)
