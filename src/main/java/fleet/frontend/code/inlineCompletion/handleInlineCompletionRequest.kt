/*
 * Runs an inline completion attempt for a request, then removes the request entity.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.takeIfExists
import fleet.kernel.change
import fleet.rpc.client.durable
import fleet.util.async.catching

internal suspend fun handleInlineCompletionRequest(requestEntity: InlineCompletionRequestEntity) {
  durable {
    catching { inlineCompletionAttempt(requestEntity) }.onFailure { logger.error(it) }
    // Reached even when the attempt throws, because catching turns the error into a logged
    // failure.
    change {
      requestEntity.takeIfExists()?.let { delete(it) }
    }
  }
}
