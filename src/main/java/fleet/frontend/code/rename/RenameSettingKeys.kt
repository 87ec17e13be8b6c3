/*
 * Holds two Boolean settings keys for rename behavior, each kept only in the local settings
 * location.
 */
package fleet.frontend.code.rename

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

object RenameSettingKeys {
  /**
   * Defaults to true, so this option is on until a user turns it off.
   */
  val selectOnRename: SettingsKey<Boolean> = SettingsKey(
    "rename.selectOnRename",
    true,
    Boolean.serializer(),
    true,
    locations = enumSetOf(SettingsLocation.LOCAL)
  )
  /**
   * Defaults to false, so this option stays off until a user enables it.
   */
  val autoRenameOnTyping: SettingsKey<Boolean> = SettingsKey(
    "rename.autoRenameOnTyping",
    false,
    Boolean.serializer(),
    true,
    locations = enumSetOf(SettingsLocation.LOCAL)
  )
}
