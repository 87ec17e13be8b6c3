/*
 * Wraps an upstream flow of editor entities so that each collect routes upstream values through an
 * InlineCompletionFilterCollector built around the caller's collector.
 */
package fleet.frontend.code.inlineCompletion

import fleet.common.document.EditorEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InlineCompletionFilterFlow(private val upstream: Flow<EditorEntity>) : Flow<EditorEntity> {
  override suspend fun collect(collector: FlowCollector<EditorEntity>) {
    this.upstream.collect(InlineCompletionFilterCollector(collector))
  }
}
