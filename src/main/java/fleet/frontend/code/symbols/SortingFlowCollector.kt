/*
 * Turns each list sent from upstream into a GotoSymbolResult, with the items reordered by
 * descendingMatchComparator for the matcher, and passes that result downstream.
 */
package fleet.frontend.code.symbols

import fleet.frontend.ui.gotoPanel.GotoMatcher
import kotlinx.coroutines.flow.FlowCollector

class SortingFlowCollector<T>(
    private val downstream: FlowCollector<GotoSymbolResult>,
    private val matcher: GotoMatcher,
    private val query: String,
    private val line: Long?,
    private val limit: Int,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must really be List<SymbolItem>, because the cast is not checked at run time.
        @Suppress("UNCHECKED_CAST")
        val foundItems = value as List<SymbolItem>

        val resortedItems = foundItems.sortedWith(descendingMatchComparator(matcher))
        val result = GotoSymbolResult(resortedItems, matcher, query, line, limit)
        downstream.emit(result)
    }
}
