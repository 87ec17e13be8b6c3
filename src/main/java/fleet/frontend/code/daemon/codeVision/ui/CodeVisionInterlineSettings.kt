/*
 * Declares the local setting that switches code vision on or off, defaulting to on.
 */
package fleet.frontend.code.daemon.codeVision.ui

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.EnumSet

import kotlinx.serialization.builtins.serializer

object CodeVisionInterlineSettings {
  /**
   * Registered by codeVisionInterlineExt and read through isCodeVisionEnabled.
   */
  val showCodeVision: SettingsKey<Boolean> = SettingsKey(
    id = "editor.showCodeVision",
    default = true,
    serializer = Boolean.serializer(),
    true,
    scope = EnumSet.of(SettingsLocation.LOCAL)
  )
}
