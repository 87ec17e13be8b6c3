/* Stand-in for the host's serialization defaults (fleet.util.serialization): the JSON settings that its files are read with. */
package fleet.util.serialization

import kotlinx.serialization.json.Json

/** Unknown keys are skipped, and a missing nullable field reads as null. */
val defaultJson: Json = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
}
