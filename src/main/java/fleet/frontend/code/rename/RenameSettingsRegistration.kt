/*
 * Registers two rename settings: auto-rename on typing, which has no UI block, and symbol
 * preselection on rename, shown in the editor code group at priority 78.
 */
package fleet.frontend.code.rename

import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.SettingsRegistrar

internal object RenameSettingsRegistration : (SettingsRegistrar) -> Unit {
  override fun invoke(reg: SettingsRegistrar) {
    reg.setting(RenameSettingKeys.autoRenameOnTyping)
    reg.setting(RenameSettingKeys.selectOnRename) {
      ui {
        presentableName = "Preselect symbol name on rename refactoring"
        group = SettingsGroups.editorCode
        priority = 78
      }
    }
  }
}
