/*
 * Shows a two-entry context menu for the code vision interline text. The first entry hands
 * pluginScope and showState to DisableCodeVisionAction. The second entry hides the menu and opens
 * the settings view at the code vision toggle.
 */
package fleet.frontend.code.daemon.codeVision.ui

import androidx.compose.runtime.Composable
import fleet.common.settings.SettingsLocation
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.SettingsNavigationTarget
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.settingsViewType
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.StateCell
import noria.model.ActionContext
import noria.set

/**
 * showState is the cell that controls whether this menu is shown.
 */
internal class CodeVisionMenuContent(private val pluginScope: PluginScope, private val showState: StateCell<Boolean>) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(c: NoriaContext) {
    // In the settings entry, showState is set to false before navigate runs inside the same saga,
    // so the menu closes before the settings view opens.
    c.Menu(
         listOf(MenuItem.Action(
             "Disable Code Interlines Feature", callback = DisableCodeVisionAction(
                     pluginScope,
                     showState))
         ,MenuItem.Action("Configure in Settings…") { ctx: ActionContext ->
           pluginScope.saga {
             set(showState, false)
             // Opens the settings view focused on the code vision toggle, in the window the action came from
             navigate(settingsViewType,
                      SettingsNavigationTarget.LocationAndSettingsKey(CodeVisionInterlineSettings.showCodeVision.key, SettingsLocation.LOCAL),
                      ShowOpts(windowEntity = ctx.windowEntity))
           }
         }))
  }
}
