package fleet.frontend.code.completion.ui

import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.kernel.plugins.PluginScope

private suspend fun replaceItemAction(
  completionState: CompletionSessionEntity,
  selected: Any?,
  pluginScope: PluginScope,
) =
  replaceItem(
    completionState,
    (selected as AdjustedCompletionItem),
    pluginScope
  )
