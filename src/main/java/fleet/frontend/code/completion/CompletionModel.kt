/*
 * The values that a completion session keeps: the items as they arrived, the items that the popup
 * shows (sorted, with an index by uid), the state of the item stream, and the requests that start
 * or restart a sub-session.
 */
package fleet.frontend.code.completion

import fleet.common.document.LocalAnchor
import fleet.protocol.code.completion.CompletionItem
import fleet.util.SortedSet
import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap

/** The items that the popup shows, in their order, and the same items by uid. */
data class FilteredItems(
  val items: SortedSet<AdjustedCompletionItem>,
  val index: PersistentMap<UID, AdjustedCompletionItem>,
)

/** How far the service has sent the items of a sub-session. */
enum class CompletionItemsState { Sending, InitialBatchReceived, Finished }

/** An item with the place where it arrived among the items of its sub-session. */
data class IndexedCompletionItem(val index: Int, val item: CompletionItem) {
  val receiveIndex: Int get() = index
}

/** Items that match from one offset, with one case sensitivity, share a matcher. */
data class MatcherKey(val matchingStartOffset: Long, val caseSensitive: Boolean)

/** A request for completion at [offsetAnchor]. */
data class CompletionRequest(val offsetAnchor: LocalAnchor, val autoPopup: Boolean, val smart: Boolean)

/** A request to replace the current sub-session with a new one at [anchor], made at the database version [timestamp]. */
data class SoftRestartRequest(val anchor: LocalAnchor, val smart: Boolean, val autoPopup: Boolean, val timestamp: Long)
