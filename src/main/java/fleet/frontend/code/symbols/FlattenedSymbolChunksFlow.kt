/*
 * Flattens each upstream chunk of delta lists into a single list, emitting once per chunk and
 * keeping the inner order.
 */
package fleet.frontend.code.symbols

import fleet.protocol.code.symbols.FoundSymbolsDelta
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FlattenedSymbolChunksFlow(private val source: Flow<List<List<FoundSymbolsDelta>>>) :
  Flow<List<FoundSymbolsDelta>> {
  override suspend fun collect(collector: FlowCollector<List<FoundSymbolsDelta>>) {
    // An empty chunk, or one made only of empty lists, still emits an empty list.
    source.collect { chunk ->
      collector.emit(chunk.flatten())
    }
  }
}
