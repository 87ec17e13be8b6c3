/*
 * Opens the settings view at the local auto-rename-on-typing setting, in the window taken from an
 * action context built from the collector. Invoking it resolves the window at once, then starts a
 * saga in the plugin scope to do the navigation.
 */
package fleet.frontend.code.rename.ui

import fleet.common.settings.SettingsLocation
import fleet.frontend.actions.windowEntity
import fleet.frontend.code.rename.RenameSettingKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.SettingsNavigationTarget
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.settingsViewType
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.ui.events.HandlerScope

internal class OpenRenameSettings(
  private val actionContextCollector: ActionContextCollector,
  private val pluginScope: PluginScope,
) : () -> Unit {
  override fun invoke() {
    val actionContext = HandlerScope(actionContextCollector, Initiator.MouseEvent).actionContext
    // Read before the saga starts, so navigation uses the window resolved when the handler was
    // invoked.
    val windowEntity = actionContext.windowEntity

    pluginScope.saga {
      navigate(
        settingsViewType,
        SettingsNavigationTarget.LocationAndSettingsKey(RenameSettingKeys.autoRenameOnTyping.key, SettingsLocation.LOCAL),
        ShowOpts(windowEntity = windowEntity)
      )
    }
  }
}
