/*
 * Declares three boolean editor settings for the daemon, each defaulting to true, marked synced
 * and kept at the local settings location.
 */
package fleet.frontend.code.daemon

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

object DaemonSettingKeys {
  val renderRunInGutter = SettingsKey<Boolean>(id = "editor.renderRunInGutter", defaultValue = true, Boolean.serializer(), synced = true,
                                               locations = enumSetOf(SettingsLocation.LOCAL))
  /**
   * Only renderRunInGutter is public; this key and the next are internal to the module.
   */
  internal val semanticHighlight = SettingsKey<Boolean>(id = "editor.semanticHighlighting", defaultValue = true, Boolean.serializer(), synced = true,
                                                        locations = enumSetOf(SettingsLocation.LOCAL))
  internal val showDeclarationUsages = SettingsKey<Boolean>(id = "editor.showDeclarationUsages", defaultValue = true, Boolean.serializer(), synced = true,
                                                            locations = enumSetOf(SettingsLocation.LOCAL))
}
