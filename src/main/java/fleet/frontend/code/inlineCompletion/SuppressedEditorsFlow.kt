/*
 * Wraps an upstream flow of editor entities so that each collect routes upstream values through a
 * SuppressedEditorsCollector built around the caller's collector.
 */
package fleet.frontend.code.inlineCompletion

import fleet.common.document.EditorEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SuppressedEditorsFlow(private val upstream: Flow<EditorEntity>) : Flow<EditorEntity> {
  override suspend fun collect(collector: FlowCollector<EditorEntity>) {
    this.upstream.collect(SuppressedEditorsCollector(collector))
  }
}
