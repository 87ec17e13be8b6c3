/*
 * Wraps a flow collector and forwards only symbol locations whose target range does not intersect
 * the session's main fold range.
 */
package fleet.frontend.code.rename

import andel.text.IntersectionType
import andel.text.intersect
import fleet.api.SymbolLocation
import kotlinx.coroutines.flow.FlowCollector

class FilterOutMainFoldCollector<T> (private val collector: FlowCollector<T>, private val sessionEntity: RenameNewSessionEntity) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Every value is cast to SymbolLocation, so values must already be locations, or the cast
    // fails.
    if (intersect((value as SymbolLocation).targetRange, mainFoldRange(sessionEntity)).second == IntersectionType.None) {
      collector.emit(value)
    }
  }
}
