/* Stand-in for the host's frontend navigation targets (fleet.navigation.frontend.api): the keymap view, opened at a query. */
package fleet.navigation.frontend.api

import fleet.frontend.navigation.ViewType

/** Where the keymap view opens: the shortcuts matching a query. */
sealed class KeymapViewLocation {
  data class Query(val query: String) : KeymapViewLocation()
}

val keymapViewTypeId: ViewType<KeymapViewLocation> = ViewType("keymap")
