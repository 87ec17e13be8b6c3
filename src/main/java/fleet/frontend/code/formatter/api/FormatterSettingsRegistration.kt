/*
 * Registers three formatter settings with a settings registrar, and only reformat-on-save gets UI
 * metadata: a display name, the editor code group and priority 83.
 */
package fleet.frontend.code.formatter.api

import fleet.common.code.formatter.FormatterSettingsKeys
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.SettingsRegistrar

private object FormatterSettingsRegistration
  : (SettingsRegistrar) -> Unit {
  override fun invoke(registrar: SettingsRegistrar): Unit = with(registrar) {
    setting(FormatterSettingsKeys.reformatOnSave) {
      ui {
        presentableName = "Reformat code on save"
        group = SettingsGroups.editorCode
        priority = 83
      }
    }

    setting(FormatterSettingsKeys.formatter)

    setting(FormatterSettingsKeys.fleetFormatterRequireSmartMode)
  }
}

/**
 * Lets callers write formatterSettings() inside a registrar block, delegating to the private
 * singleton.
 */
internal fun SettingsRegistrar.formatterSettings() = FormatterSettingsRegistration(this)
