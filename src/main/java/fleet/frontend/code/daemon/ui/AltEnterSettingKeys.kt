package fleet.frontend.code.daemon.ui

import fleet.common.settings.SettingsLocation
import fleet.util.EnumSet
import kotlinx.serialization.builtins.serializer

object AltEnterSettingKeys {
  val expandPreviewByDefault = fleet.common.settings.SettingsKey("quickFixes.preview.showByDefault", true, serializer<Boolean>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
  val useRealInlineDiff = fleet.common.settings.SettingsKey("quickFixes.preview.useRealDiff", true, serializer<Boolean>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
  val contextLineSize = fleet.common.settings.SettingsKey("quickFixes.preview.contextLines", 0, serializer<Int>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
  val mergeDeletesWithInserts = fleet.common.settings.SettingsKey("quickFixes.preview.mergeDeletesInserts", true, serializer<Boolean>(), true, locations = EnumSet<SettingsLocation>(1.toULong() shl SettingsLocation.LOCAL.ordinal, SettingsLocation.entries))
}
