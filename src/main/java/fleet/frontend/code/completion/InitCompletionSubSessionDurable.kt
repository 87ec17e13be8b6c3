/*
 * Runs the block built by completionFlowBlock for the wrapped flow under durable, in the caller's
 * scope.
 */
package fleet.frontend.code.completion

import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.initCompletionSubSessionDurable(
  completionFlowWrapper: WrappedCompletionFlow,
) {
  durable(block = completionFlowBlock(completionFlowWrapper))
}
