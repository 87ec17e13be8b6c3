/*
 * Adds each reported batch size to a shared atomic count of fetched completion items.
 */
package fleet.frontend.code.completion

import fleet.multiplatform.shims.AtomicRef
import fleet.util.addAndGet

internal class FetchedItemsAdder(
  private val fetchedItemsCount: AtomicRef<Int>
) : (Int) -> Unit {
  override fun invoke(itemsAddedCount: Int) {
    fetchedItemsCount.addAndGet(itemsAddedCount)
  }
}
