/*
 * Supplies the rows of the completion list. When called with a context and an index, it takes the
 * item at that position in the sorted set. It wraps that item in a ListItem whose content draws a
 * CompletionListItem with the shared session, sub-session and cell height.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.ui.unit.Dp
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.util.SortedSet
import noria.ClosureContext
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListItemOpts

internal class CompletionListItemProvider(
  private val completionItems: SortedSet<AdjustedCompletionItem>,
  private val completionState: CompletionSessionEntity,
  private val subSession: CompletionSubSession,
  private val listCellHeight: Dp,
) : (ClosureContext, Int) -> ListItem<AdjustedCompletionItem> {

  override fun invoke(viewContext: ClosureContext, index: Int): ListItem<AdjustedCompletionItem> {
    // index is a position in the sorted order of completionItems, not a key into it.
    val item = completionItems.nth(index)
    // Row identity comes from the wrapped item's uid, not from index; the index is only passed on
    // as focusItemIndex.
    return ListItem(
      uid = item.item.uid,
      value = item,
      content = { listItemOpts: ListItemOpts ->
        CompletionListItem(
          opts = listItemOpts,
          completionState = completionState,
          item = item,
          focusItemIndex = index,
          subSession = subSession,
          itemCellHeight = listCellHeight,
        )
      })
  }
}
