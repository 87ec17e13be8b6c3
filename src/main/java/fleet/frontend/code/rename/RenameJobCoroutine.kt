/*
 * Suspending entry point that passes the plugin scope and session to renameSessionStarter.
 */
package fleet.frontend.code.rename

import fleet.kernel.plugins.PluginScope

suspend fun renameJob(entity: RenameNewSessionEntity,
                      pluginScope: PluginScope) {
  renameSessionStarter(pluginScope, entity)
}
