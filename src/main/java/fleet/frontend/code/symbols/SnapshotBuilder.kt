/*
 * Keeps a map from symbol id to SymbolItem up to date by replaying found-symbol deltas in the
 * order given: Flush empties it, ToAdd inserts one entry, and ToRemove drops the listed ids. The
 * map is keyed and sorted by id, so iteration follows id order rather than arrival order.
 */
package fleet.frontend.code.symbols

import fleet.api.LocationInFile
import fleet.common.util.getFileAddress
import fleet.protocol.code.symbols.FoundSymbolsDelta
import fleet.util.bifurcan.SortedMap
import fleet.util.sortedMapOf

internal data class SnapshotBuilder(
    val items: SortedMap<Int, SymbolItem> = sortedMapOf<Int, SymbolItem>().linear()
) {
    fun absorbDeltas(newDeltas: List<FoundSymbolsDelta>) {
        newDeltas.forEach { delta ->
            when (delta) {
                // Everything after a Flush in the same list still applies, so the order of deltas
                // within newDeltas decides the final content.
                FoundSymbolsDelta.Flush -> items.clear()
                is FoundSymbolsDelta.ToAdd -> {
                    delta.symbol.let { symbol ->
                        val location = symbol.location
                        // fileName stays null when the location is not a LocationInFile.
                        val fileName = (location as? LocationInFile)?.let(::getFileAddress)?.path?.name
                        // The item is stored under delta.id, so a repeated id replaces the earlier
                        // item.
                        SymbolItem(
                            name = symbol.name,
                            presentableText = symbol.presentableText,
                            icon = symbol.icon,
                            containerName = symbol.containerName,
                            location = location,
                            fileName = fileName
                        ).let { symbolItem ->
                            items.put(delta.id, symbolItem)
                        }
                    }
                }
                is FoundSymbolsDelta.ToRemove -> {
                    // Ids that are not in the map are skipped without error.
                    delta.ids.forEach { id ->
                        items.remove(id)
                    }
                }
            }
        }
    }

}
