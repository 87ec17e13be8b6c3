/*
 * Wraps an indexed completion item with its match data and gives items their display order. The
 * order is frozen position, then ML score, then major priority, match degree, minor priority,
 * arrival index, prefix length and finally uid.
 */
package fleet.frontend.code.completion

import fleet.compose.theme.text.TextMatching
import fleet.protocol.code.completion.CompletionItem

data class AdjustedCompletionItem(
  val indexedItem: IndexedCompletionItem,
  val prefixLength: Int,
  val matchingDegree: Int,
  val matcher: TextMatching.Matcher, // associated matcher for this item
  val frozenIndex: Int = Int.MAX_VALUE,
  val mlScore: Double = Double.NaN,
) : Comparable<AdjustedCompletionItem> {

  val item: CompletionItem = indexedItem.item

  override fun compareTo(other: AdjustedCompletionItem): Int {
    // Unfrozen items keep Int.MAX_VALUE, so frozen indexes 2 and 5 come first in that order and
    // every unfrozen item follows them.
    compareBy<AdjustedCompletionItem> { it.frozenIndex }
      // higher ML score first
      .thenByDescending { it.mlScore }
      // then priority
      .thenComparing(compareBy { it.indexedItem.item.priorityMajor })
      // higher matching degree first
      .thenByDescending { it.matchingDegree }
      .thenComparingInt { it.indexedItem.item.priorityMinor }
      .thenComparingInt { it.indexedItem.receiveIndex }
      // prefix len: longer is better
      .thenByDescending { it.prefixLength }
      .thenComparing { a, b -> b.item.uid.id.compareTo(a.item.uid.id) }.let {
        return it.compare(this, other)
      }
  }


}
