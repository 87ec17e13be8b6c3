package fleet.frontend.code.completion

import fleet.kernel.plugins.PluginScope
import fleet.rpc.client.durable

internal suspend fun requestQueueWorker(queue: CompletionRequestQueueEntity, pluginScope: PluginScope) {
  // Requests of the queue are processed inside a durable scope
  durable {
    requestWorker(queue, pluginScope).collect(CompletionWorkerCollector(queue.editor, pluginScope))
  }
}
