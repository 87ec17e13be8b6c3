/*
 * Wraps a flow of symbol lists so that each collection sorts every list and packages it with the
 * query data through SortingFlowCollector.
 */
package fleet.frontend.code.symbols

import fleet.frontend.ui.gotoPanel.GotoMatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortedSymbolFlow(
    private val source: Flow<List<SymbolItem>>,
    private val matcher: GotoMatcher,
    private val query: String,
    private val line: Long?,
    private val limit: Int,
) : Flow<GotoSymbolResult> {
    override suspend fun collect(collector: FlowCollector<GotoSymbolResult>) {
        // Each collect call builds a new sorting collector and starts a new collection of the
        // source.
        source.collect(SortingFlowCollector(collector, matcher, query, line, limit))
    }
}
