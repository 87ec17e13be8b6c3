/*
 * Runs the toolbar observer inside a durable block, passing the toolbar and plugin scope through
 * unchanged.
 */
package fleet.frontend.code.inlineCompletion

import fleet.kernel.plugins.PluginScope
import fleet.rpc.client.durable

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.toolbarObserverWorker(toolbar: InlineCompletionToolbarEntity, pluginScope: PluginScope) {
  durable {
    toolbarObserverDurable(toolbar, pluginScope)
  }
}
