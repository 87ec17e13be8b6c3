/*
 * Declares formatter settings keys and reads them for a document, passing the file address and
 * media type to querySettings so the value can depend on the file's location and type. Each
 * private key is exposed through an extension property on FormatterSettingsKeys, and the readers
 * at the bottom resolve those keys.
 */
package fleet.frontend.code.formatter.api

import fleet.common.code.formatter.FormatterSettingsKeys
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.locationFileAddress
import fleet.common.document.getMediaType
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettings
import fleet.util.enumSetOf
import kotlinx.serialization.builtins.serializer

/**
 * Defaults to false and can be set in local, project or host settings.
 */
private val originalReformatOnSave = SettingsKey(
  id = "editor.formatOnSave",
  defaultValue = false,
  type = Boolean.serializer(),
  visible = true,
  visibility = enumSetOf(
    SettingsLocation.LOCAL,
    SettingsLocation.PROJECT,
    SettingsLocation.HOST,
  )
)

val FormatterSettingsKeys.reformatOnSave: SettingsKey<Boolean>
  get() = originalReformatOnSave

/**
 * When the file entity has no document, the media type passed to the query is null.
 */
val DocumentFileEntity.isReformatOnSaveEnabled: Boolean
  get() = querySettings(FormatterSettingsKeys.reformatOnSave, fileAddress, document?.getMediaType())


/**
 * Unlike format-on-save, this key cannot be set at local level.
 */
private val originalFleetFormatterRequireSmartMode = SettingsKey(
  id = "fleetFormatter.invokeOnlySmartMode",
  defaultValue = false,
  type = Boolean.serializer(),
  visible = true,
  visibility = enumSetOf(
    SettingsLocation.PROJECT,
    SettingsLocation.HOST,
  )
)

val FormatterSettingsKeys.fleetFormatterRequireSmartMode: SettingsKey<Boolean>
  get() = originalFleetFormatterRequireSmartMode

fun DocumentEntity.fleetFormatterOnlySmartMode(): Boolean =
  querySettings(FormatterSettingsKeys.fleetFormatterRequireSmartMode, locationFileAddress, getMediaType())

/**
 * Returns null when the setting is null or empty, so callers never get an empty formatter name.
 */
fun DocumentEntity.formatterSetting(): String? =
  querySettings(
    FormatterSettingsKeys.formatter, locationFileAddress, getMediaType()
  ).takeIf { it?.isNotEmpty() ?: false }
