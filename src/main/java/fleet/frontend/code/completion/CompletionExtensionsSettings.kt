/*
 * Defines a setting for the completion auto-popup delay, kept only in the local settings location
 * with a default of zero, and a callback that registers it with a settings registrar.
 */
package fleet.frontend.code.completion

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.frontend.settings.SettingsRegistrar
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

val autoPopupDelay: SettingsKey<Long> =
    SettingsKey("completion.autoPopupDelay", 0L, Long.serializer(), true, location = enumSetOf(SettingsLocation.LOCAL))

object CompletionExtensionsSettings : (SettingsRegistrar) -> Unit {
  override fun invoke(registrar: SettingsRegistrar) {
    registrar.setting(autoPopupDelay)
  }
}
