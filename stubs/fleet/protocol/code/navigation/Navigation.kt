/* Stand-in for the host's navigation protocol (fleet.protocol.code.navigation): what the backend answers about a symbol's uses. */
package fleet.protocol.code.navigation

import fleet.api.Location
/** One occurrence of a symbol. */
data class Usage(val location: Location)

/** One navigation result: where it stands and the text shown for it. */
data class Place(val location: Location, val text: String)

/** A symbol that another plugin has already found: its name and where it is declared. */
data class SymbolDefinition(val name: String, val location: Location)
