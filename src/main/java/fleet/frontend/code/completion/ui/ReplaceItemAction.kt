/*
 * Builds a presenter action that replaces the caret's identifier with the list's target item,
 * launching replaceItem in the presenter's coroutine scope when the callback fires.
 */
package fleet.frontend.code.completion.ui

import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.model.PresenterScope
import noria.model.Requirement
import noria.ui.components.list.ListItem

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

/** Replaces the identifier at the caret with the list's target item. */
internal fun replaceItemDynamic(
  targetItem: Requirement<ListItem<*>>,
  completionState: CompletionSessionEntity,
  pluginScope: PluginScope,
): PresenterScope.() -> Unit = {
  val selected = getValue(targetItem).value
  callback {
    // Uses the item captured when the presenter ran, not one read at callback time.
    coroutineScope.launch { replaceItemAction(completionState, selected, pluginScope) }
  }
}
