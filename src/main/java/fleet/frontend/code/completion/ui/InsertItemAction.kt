/*
 * Builds a presenter action that inserts the list's target completion item: the item is read when
 * the presenter runs, and the callback launches the insertion in the presenter's coroutine scope.
 */
package fleet.frontend.code.completion.ui

import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.model.PresenterScope
import noria.model.Requirement
import noria.ui.components.list.ListItem

/**
 * The cast throws ClassCastException if the target is not an AdjustedCompletionItem, including
 * when it is null.
 */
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

/** Inserts the list's target item. */
internal fun insertItemDynamic(
  targetItem: Requirement<ListItem<*>>,
  completionState: CompletionSessionEntity,
  pluginScope: PluginScope,
  onFirstStageDone: suspend () -> Unit,
): PresenterScope.() -> Unit = {
  val selected = getValue(targetItem).value
  callback {
    coroutineScope.launch { insertItemAction(completionState, selected, pluginScope, onFirstStageDone) }
  }
}
