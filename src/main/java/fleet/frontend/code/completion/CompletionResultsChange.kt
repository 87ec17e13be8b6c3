/*
 * Merges one streamed batch of items into a sub-session within a database change. The caller owns
 * the Ref flags and the item list and passes the same ones on each call, so state carries across
 * batches. When isNewBatchStart is set, the sub-session is emptied and its earlier items are added
 * again after the new ones. The session flag and the two copied flags record whether a non-empty
 * list has been shown.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import fleet.util.SortedSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * Adds a streamed batch of completion items to the sub-session.
 * On the start of a new batch the previously collected items are cleared and appended again after the new ones.
 */
internal class CompletionResultsChange(
  private val subSession: CompletionSubSession,
  private val restartItems: List<CompletionMetadata.RestartOn>,
  private val isNewBatchStart: Ref.BooleanRef,
  private val completionItems: ArrayList<CompletionItem>,
  private val incomingReceivedDuringSession: Ref.BooleanRef,
  private val onFirst: ChangeScope.() -> Unit,
  private val incomingReceivedDuringSessionCopy: Ref.BooleanRef,
  private val incomingReceivedDuringBatchCopy: Ref.BooleanRef,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope): Unit = with(changeScope) {
    // While the sub-session is inserting, the whole batch is dropped, its restart conditions
    // included.
    if (!subSession.inserting) {
      subSession.restartCompletionPrefixConditions += restartItems

      val additionalItems: List<CompletionItem> =
        if (isNewBatchStart.element) {
          val oldItems = subSession.rawItems
          subSession.rawItems = persistentHashMapOf()
          subSession.filteredItems.update {
            FilteredItems(SortedSet(), persistentHashMapOf())
          }
          isNewBatchStart.element = false
          // Earlier items return in arrival order by receive index, so indices 2, 0, 1 are
          // re-added as 0, 1, 2, after this batch's items.
          oldItems.values.sortedBy { it.index }.map { it.item }
        }
        else mutableListOf()

      addCompletionItems(
        subSession,
        completionItems + additionalItems,
      )

      // the UI is shown only once, and only with a non-empty list
      if (!incomingReceivedDuringSession.element && subSession.filteredItems.value.items.isNotEmpty()) {
        // onFirst runs only while the session flag is still false and before showList is set.
        onFirst()
        subSession.showList = true
        incomingReceivedDuringSessionCopy.element = true
        incomingReceivedDuringBatchCopy.element = true
        CompletionSessionEntity.logger.debug {
          "First batch of completion items received."
        }
      }

      // A batch that leaves the list empty does not raise the batch flag.
      if (subSession.filteredItems.value.items.isNotEmpty()) {
        incomingReceivedDuringBatchCopy.element = true
      }
    }
  }
}
