/*
 * Turns each list sent from upstream into a GotoSymbolResult, with the items reordered by
 * descendingMatchComparator for the matcher, and passes that result downstream.
 */
package fleet.frontend.code.symbols

import fleet.frontend.ui.gotoPanel.GotoMatcher
import kotlinx.coroutines.flow.FlowCollector

class SortingFlowCollector(
    private val downstream: FlowCollector<GotoSymbolResult>,
    private val matcher: GotoMatcher,
    private val query: String,
    private val line: Long?,
    private val limit: Int,
) : FlowCollector<List<SymbolItem>> {
    override suspend fun emit(value: List<SymbolItem>) {
        val resortedItems = value.sortedWith(descendingMatchComparator(matcher))
        val result = GotoSymbolResult(resortedItems, matcher, query, line, limit)
        downstream.emit(result)
    }
}
