/*
 * Builds a database change that pins a completion item to a given position: when run in a
 * ChangeScope, it checks that the session and sub-session still exist, then swaps the item in the
 * sub-session's filtered items for a copy carrying frozenIndex.
 */
package fleet.frontend.code.completion.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.frontend.code.completion.FilteredItems

import kotlinx.coroutines.flow.update

internal class CompletionSubSessionChange(
  val completionState: CompletionSessionEntity,
  val subSession: CompletionSubSession,
  val item: AdjustedCompletionItem,
  val index: Int,
) : (ChangeScope) -> Unit by({
  if (completionState.exists() && subSession.exists()) {
    // Stores the item's new index if the item is still among the filtered items.
    subSession.filteredItems.update {
      if (it.items.contains(item)) {
        val updatedItem = item.copy(frozenIndex = index)
        // Both collections change together: the old item is removed before the copy is added, and
        // its uid entry in index is overwritten, so lookups by uid find the frozen copy.
        FilteredItems(
          items = it.items.remove(item).add(updatedItem),
          index = it.index.put(item.item.uid, updatedItem)
        )
      }
      else {
        it
      }
    }
  }
})
