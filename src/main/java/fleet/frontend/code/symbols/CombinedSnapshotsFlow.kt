package fleet.frontend.code.symbols

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class CombinedSnapshotsFlow(private val flows: Array<Flow<Snapshot>>) : Flow<List<SymbolItem>> {
  override suspend fun collect(collector: FlowCollector<List<SymbolItem>>) {
    collector.combineInternal(
      flows = flows,
      arrayFactory = { arrayOfNulls<Snapshot>(flows.size) },
      transform = { array -> emit(array.asList().flatMap { it.items }) }
    )
  }
}
