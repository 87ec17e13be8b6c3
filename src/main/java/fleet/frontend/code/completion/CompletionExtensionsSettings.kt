package fleet.frontend.code.completion

import fleet.frontend.settings.SettingsRegistrar

object CompletionExtensionsSettings : (SettingsRegistrar) -> Unit {
  override fun invoke(registrar: SettingsRegistrar) {
    registrar.setting(autoPopupDelay)
  }
}
