/*
 * Wraps a flow collector and forwards only values that are SymbolLocation instances, dropping
 * every other value.
 */
package fleet.frontend.code.rename

import fleet.api.SymbolLocation
import kotlinx.coroutines.flow.FlowCollector

class FilterSymbolLocationCollector<T> (private val collector: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    if (value is SymbolLocation) {
      collector.emit(value)
    }
  }
}
