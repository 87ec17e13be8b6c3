/* Stand-in for the host's local-storage connector (fleet.dock.connectors.localStorage): strings by key. */
package fleet.dock.connectors.localStorage

import fleet.dock.api.LocalStorageKey
import fleet.dock.api.LocalStorageScope

/** The string put under [key], else the key's default. */
fun LocalStorageScope.getString(key: LocalStorageKey): String? = values[key.name] ?: key.defaultValue

fun LocalStorageScope.putString(key: LocalStorageKey, value: String) {
  values[key.name] = value
}
