/*
 * Merges several snapshot flows into one list flow: once every source has emitted, any new
 * snapshot re-emits all sources' latest items, concatenated in array order.
 */
package fleet.frontend.code.symbols

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal class CombinedSnapshotsFlow(private val flows: Array<Flow<Snapshot>>) : Flow<List<SymbolItem>> {
  override suspend fun collect(collector: FlowCollector<List<SymbolItem>>) {
    collector.emitAll(combine(
      flows = flows.asList(),
      transform = { array -> array.asList().flatMap { it.items } }
    ))
  }
}
