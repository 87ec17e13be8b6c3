package fleet.frontend.code.symbols

import fleet.api.Location
import fleet.protocol.code.navigation.Place

/**
 * A found symbol as the panels list it: its name, the text shown around the name, its icon, the
 * container and file it stands in, and where it is declared.
 */
data class SymbolItem(
  val name: String,
  val presentableText: String?,
  val icon: String?,
  val containerName: String?,
  val location: Location,
  val fileName: String?,
  val score: Double? = null,
)

/** The symbols that one symbol service has found so far. */
internal data class Snapshot(val items: List<SymbolItem>)

/** A symbol as a place of an exported collection. */
internal fun symbolPlaces(item: SymbolItem): Place = Place(item.location, item.presentableText ?: item.name)
