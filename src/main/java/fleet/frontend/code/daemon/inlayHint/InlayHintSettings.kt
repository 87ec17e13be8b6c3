/*
 * Declares the Boolean settings key behind the editor.showInlayHints toggle, which
 * areInlayHintsEnabled reads; the key is limited to the local settings location.
 */
package fleet.frontend.code.daemon.inlayHint

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf

import kotlinx.serialization.builtins.serializer

internal object InlayHintSettings {
  val showInlayHint: SettingsKey<Boolean> = SettingsKey("editor.showInlayHints",
                                                        true,
                                                        Boolean.serializer(),
                                                        true,
                                                        locations = enumSetOf(SettingsLocation.LOCAL))
}
