/*
 * The inlay hints' setting, and the menu action that turns them off.
 */
package fleet.frontend.code.daemon.inlayHint

import fleet.common.settings.changeLocal
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.SettingsRegistrar
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.model.ActionContext

internal fun SettingsRegistrar.inlayHintsSettingsBlock() {
  setting(InlayHintSettings.showInlayHint) {
    ui {
      presentableName = "Show inlay hints"
      group = SettingsGroups.editorCode
    }
  }
}

/** Turns the inlay hints off locally. */
internal fun disableInlayHintsAction(pluginScope: PluginScope): (ActionContext) -> Unit = {
  pluginScope.saga { changeLocal(InlayHintSettings.showInlayHint, false) }
}
