/*
 * Stand-in for the host's settings (fleet.common.settings): keys with defaults and serializers,
 * one store of user values, read per file and media type (the stand-in keeps one scope for all).
 */
package fleet.common.settings

import java.util.EnumSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

enum class SettingsLocation { LOCAL, PROJECT, HOST }

class SettingsKey<T>(
  val id: String,
  val defaultValue: T,
  val type: KSerializer<T>,
  val visible: Boolean = true,
  visibility: EnumSet<SettingsLocation> = EnumSet.allOf(SettingsLocation::class.java),
  location: EnumSet<SettingsLocation> = visibility,
  locations: EnumSet<SettingsLocation> = location,
  /** Whether the value follows the user to other machines: the stand-in keeps one store either way. */
  val synced: Boolean = false,
) {
  /** The form that names the default, the serializer and the locations otherwise. */
  constructor(id: String, default: T, serializer: KSerializer<T>, synced: Boolean, scope: EnumSet<SettingsLocation>) :
    this(id, default, serializer, locations = scope, synced = synced)

  /** Where the setting may be set; callers name it visibility, location or locations. */
  val visibility: EnumSet<SettingsLocation> = locations
  val locations: EnumSet<SettingsLocation> get() = visibility

  val key: String get() = id

  init {
    SettingsStore.keys[id] = this
  }
}

/** The values that the user set, by key id. */
object SettingsStore {
  val keys: MutableMap<String, SettingsKey<*>> = java.util.concurrent.ConcurrentHashMap()
  val values: MutableStateFlow<Map<String, JsonElement>> = MutableStateFlow(emptyMap())

  fun <T> get(key: SettingsKey<T>): T =
    values.value[key.id]?.let { Json.decodeFromJsonElement(key.type, it) } ?: key.defaultValue

  /** Sets a key from its JSON text; the text must decode to the key's type. */
  fun set(id: String, json: String) {
    val key = keys[id] ?: throw IllegalArgumentException("unknown setting $id")
    val element = Json.parseToJsonElement(json)
    Json.decodeFromJsonElement(key.type, element)
    values.value = values.value + (id to element)
    // readers of settings re-evaluate on the next database version
    com.jetbrains.rhizomedb.ChangeScope.transact { }
  }
}

fun <T> querySettings(key: SettingsKey<T>, fileAddress: Any? = null, mediaType: Any? = null): T = SettingsStore.get(key)

/** Sets [key] to [value] in the local settings. */
suspend fun <T> changeLocal(key: SettingsKey<T>, value: T) {
  SettingsStore.set(key.id, kotlinx.serialization.json.Json.encodeToString(key.type, value))
}

/** The value of [key] at [location] (the stand-in keeps one store for every location). */
fun <T> querySettingsInLocation(location: SettingsLocation, key: SettingsKey<T>): T = SettingsStore.get(key)

/** Sets [key] to [value] at [location] (the stand-in keeps one store for every location). */
suspend fun <T> changeInLocation(key: SettingsKey<T>, location: SettingsLocation, value: T) = changeLocal(key, value)
