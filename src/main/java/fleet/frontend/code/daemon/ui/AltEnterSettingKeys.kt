/*
 * Declares four settings keys for the quick-fix preview, plus a registrar block that adds them to
 * a SettingsRegistrar. Each key pairs a string id with a default value and a kotlinx serializer.
 * Three keys default to true, and contextLineSize defaults to 0. The keys take part in settings
 * only once the block runs on a registrar.
 */
package fleet.frontend.code.daemon.ui

import fleet.common.settings.SettingsLocation
import fleet.util.EnumSet
import fleet.frontend.settings.SettingsRegistrar
import kotlinx.serialization.serializer

object AltEnterSettingKeys {
  /**
   * The locations argument is a ULong with only the bit at LOCAL's ordinal set, given together
   * with all SettingsLocation entries. The other three keys repeat the same pattern.
   */
  val expandPreviewByDefault = fleet.common.settings.SettingsKey("quickFixes.preview.showByDefault", true, serializer<Boolean>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
  val useRealInlineDiff = fleet.common.settings.SettingsKey("quickFixes.preview.useRealDiff", true, serializer<Boolean>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
  val contextLineSize = fleet.common.settings.SettingsKey("quickFixes.preview.contextLines", 0, serializer<Int>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
  val mergeDeletesWithInserts = fleet.common.settings.SettingsKey("quickFixes.preview.mergeDeletesInserts", true, serializer<Boolean>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
}

/** Registers the preview settings of the quick-fix popup. */
internal val altEnterSettingKeysExtBody: SettingsRegistrar.() -> Unit = {
  add(AltEnterSettingKeys.expandPreviewByDefault)
  add(AltEnterSettingKeys.useRealInlineDiff)
  add(AltEnterSettingKeys.contextLineSize)
  add(AltEnterSettingKeys.mergeDeletesWithInserts)
}
