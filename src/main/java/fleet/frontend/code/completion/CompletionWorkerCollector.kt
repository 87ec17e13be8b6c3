/*
 * Flow collector that passes each queued completion request to requestConsumingResult, together
 * with the editor and plugin scope it was built with.
 */
package fleet.frontend.code.completion

import fleet.common.document.EditorEntity
import fleet.kernel.plugins.PluginScope
import fleet.util.async.catching
import kotlinx.coroutines.flow.FlowCollector

class CompletionWorkerCollector(private val editor: EditorEntity, private val pluginScope: PluginScope) : FlowCollector<CompletionQueueRequest> {

  override suspend fun emit(value: CompletionQueueRequest) {
    // A failure while handling one request is logged here rather than thrown, so collection can
    // move on to later requests.
    catching {
      requestConsumingResult(value, editor, pluginScope)
    }.onFailure { err ->
      CompletionSessionEntity.logger.error(err) { "CompletionRequestQueueEntity: processing request $value, failed" }
    }
  }
}
