/*
 * Runs a durable worker that passes each request from the session's worker flow to pushResult and
 * logs any failure so that later requests are still handled.
 */
package fleet.frontend.code.completion

import fleet.kernel.plugins.PluginScope
import fleet.rpc.client.durable
import fleet.util.async.catching

suspend fun sessionQueueWorker(session: CompletionSessionEntity, pluginScope: PluginScope) {
  durable {
    sessionWorker(session, pluginScope).collect { request ->
      catching {
        session.pushResult(request)
      }.onFailure { err ->
        CompletionSessionEntity.logger.error(err) { "CompletionSessionEntity: processing request: $request, failed" }
      }
    }
  }
}
