/*
 * Turns a flow of rete matches into their plain values by emitting each match's value downstream.
 */
package fleet.frontend.code.completion

import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.FlowCollector

private class CompletionServicesForEditorCollector<T>(
  private val downstream: FlowCollector<T>
) : FlowCollector<Match<T>> {
  override suspend fun emit(value: Match<T>) {
    downstream.emit(value.value)
  }
}
