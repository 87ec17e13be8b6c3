/*
 * Adapts a collector of completion chunks to accept typed lists, wrapping each emitted list in one
 * chunk.
 */
package fleet.frontend.code.completion

import fleet.protocol.code.completion.CompletionEventChunk
import kotlinx.coroutines.flow.FlowCollector

private class CompletionResultsMapCollector<T>(private val thisUnsafeFlow: FlowCollector<CompletionEventChunk>) : FlowCollector<List<T>> {

  override suspend fun emit(value: List<T>) {
    // The cast only retypes the list for the chunk constructor; elements pass through unchanged.
    thisUnsafeFlow.emit(CompletionEventChunk(value as List<Any>))
  }
}
