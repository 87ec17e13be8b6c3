/*
 * Copies a quick fix's name, fixed when the action is built, to the clipboard each time the action
 * runs.
 */
package fleet.frontend.code.daemon.ui

import fleet.frontend.actions.windowManager
import fleet.frontend.clipboard.putToClipboard
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.model.ActionContext

internal class CopyQuickFixNameAction(
  private val pluginScope: PluginScope,
  private val fixName: String,
) : (ActionContext) -> Unit {
  override fun invoke(ac: ActionContext) {
    // The window manager comes from the action's context; the copy itself runs as a saga of the
    // plugin scope.
    pluginScope.saga {
      putToClipboard(ac.windowManager, fixName)
    }
  }

}
