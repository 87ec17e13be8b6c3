/*
 * Forwards each emitted set of fold ids downstream, wrapped in a FoldingsRemovedManually
 * event.
 */
package fleet.frontend.code.highlighting

import kotlinx.coroutines.flow.FlowCollector

// Wraps each emitted set of removed foldings into a FoldingsRemovedManually event.
internal class ManuallyRemovedFoldingsCollector(private val downstream: FlowCollector<FoldingsRemovedManually>): FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        downstream.emit(FoldingsRemovedManually(value))
    }
}
