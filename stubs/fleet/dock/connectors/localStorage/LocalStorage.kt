/* Stand-in for the host's local-storage connector (fleet.dock.connectors.localStorage): strings by key. */
package fleet.dock.connectors.localStorage

import fleet.dock.api.LocalStorageKey
import fleet.dock.api.LocalStorageScope

/** The string put under [key], else the key's default. */
fun LocalStorageScope.getString(key: LocalStorageKey): String? = values[key.name] ?: key.defaultValue

fun LocalStorageScope.putString(key: LocalStorageKey, value: String) {
  values[key.name] = value
}

/** A key of the local storage whose value is [serializer]'s JSON. */
class JsonKey<T>(val key: LocalStorageKey, val serializer: kotlinx.serialization.KSerializer<T>)

/** The value put under [key], null where none was put or it does not decode. */
fun <T> LocalStorageScope.getJsonOrNull(key: JsonKey<T>): T? =
  values[key.key.name]?.let { runCatching { kotlinx.serialization.json.Json.decodeFromString(key.serializer, it) }.getOrNull() }

fun <T> LocalStorageScope.putJson(key: JsonKey<T>, value: T) {
  putString(key.key, kotlinx.serialization.json.Json.encodeToString(key.serializer, value))
}
