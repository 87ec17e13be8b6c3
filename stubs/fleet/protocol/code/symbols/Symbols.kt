/* Stand-in for the host's symbol search protocol (fleet.protocol.code.symbols): what the backend answers to a symbol query. */
package fleet.protocol.code.symbols

import fleet.api.Location
import fleet.common.topology.ServiceKey
import kotlinx.coroutines.flow.Flow

/** A declaration found by a symbol search. */
data class WorkspaceSymbol(
  val name: String,
  val presentableText: String?,
  val icon: String?,
  val containerName: String?,
  val location: Location,
)

/** A change to the found symbols: all gone, one more (under [ToAdd.id]), or some gone. */
sealed class FoundSymbolsDelta {
  object Flush : FoundSymbolsDelta()
  data class ToAdd(val id: Int, val symbol: WorkspaceSymbol) : FoundSymbolsDelta()
  data class ToRemove(val ids: List<Int>) : FoundSymbolsDelta()
}

interface FindSymbolApi {
  /** The declarations matching [query], as batches of changes; prime symbols are the top-level ones. */
  fun findSymbols(query: String, primeSymbolsOnly: Boolean, includeNonProjectSymbols: Boolean, limit: Int): Flow<List<FoundSymbolsDelta>>

  /** The symbol that a link of documentation names ([uri]), as seen from [context]; null where none is found. */
  suspend fun findSymbolInDocumentation(uri: String, context: fleet.common.document.SourcePosition): WorkspaceSymbol?

  companion object : ServiceKey<FindSymbolApi>
}
