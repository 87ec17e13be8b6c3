/*
 * Turns a flow of Match<EditorEntity> into a flow of EditorEntity: each collect call collects
 * upstream through a MatchValueCollector, which passes each match's value to the
 * caller's collector.
 */
package fleet.frontend.code.inlineCompletion

import fleet.common.document.EditorEntity
import fleet.kernel.rete.Match

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MatchedEditorsFlow(private val upstream: Flow<Match<EditorEntity>>) : Flow<EditorEntity> {
  override suspend fun collect(collector: FlowCollector<EditorEntity>) {
    this.upstream.collect(MatchValueCollector(collector))
  }

}
