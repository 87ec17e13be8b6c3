/* Stand-in for the host's navigation protocol (fleet.protocol.code.navigation): what the backend answers about a symbol's uses. */
package fleet.protocol.code.navigation

import fleet.api.Location

/** One occurrence of a symbol. */
data class Usage(val location: Location)
