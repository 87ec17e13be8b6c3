/*
 * Forwards each emitted value, cast to Set<Long>, downstream wrapped in a FoldingsRemovedManually
 * event.
 */
package fleet.frontend.code.highlighting

import kotlinx.coroutines.flow.FlowCollector

// Wraps each emitted set of removed foldings into a FoldingsRemovedManually event.
internal class ManuallyRemovedFoldingsCollector<T>(private val downstream: FlowCollector<FoldingsRemovedManually>): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only Set is checked at runtime; a non-Set throws ClassCastException.
        value as Set<Long>
        downstream.emit(FoldingsRemovedManually(value))
    }
}
