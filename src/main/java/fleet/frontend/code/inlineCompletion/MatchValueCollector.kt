/*
 * Unwraps each incoming Match and emits only its value to the downstream collector, one emit per
 * match.
 */
package fleet.frontend.code.inlineCompletion

import fleet.kernel.rete.Match

import kotlinx.coroutines.flow.FlowCollector

class MatchValueCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<Match<T>> {
  override suspend fun emit(value: Match<T>) {
    this.downstream.emit(value.value)
  }
}
