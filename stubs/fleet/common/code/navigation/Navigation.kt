/* Stand-in for the host's workspace navigation API (fleet.common.code.navigation): the backend's searches, each answered with a collection of places. */
package fleet.common.code.navigation

import fleet.common.document.SourcePosition
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.SearchScope
import fleet.common.topology.ServiceKey
import fleet.common.user.UserEntity
import fleet.kernel.Ref
import fleet.protocol.code.navigation.SymbolDefinition

interface WorkspaceNavigationApi {
  suspend fun findDefinition(position: SourcePosition, user: Ref<UserEntity>): Ref<PlaceCollectionEntity>
  suspend fun findUsages(position: SourcePosition, user: Ref<UserEntity>): Ref<PlaceCollectionEntity>
  suspend fun findTypeDefinition(position: SourcePosition, user: Ref<UserEntity>): Ref<PlaceCollectionEntity>
  suspend fun findSuperSymbols(position: SourcePosition, user: Ref<UserEntity>): Ref<PlaceCollectionEntity>
  suspend fun findSubSymbols(position: SourcePosition, user: Ref<UserEntity>): Ref<PlaceCollectionEntity>
  suspend fun findPrecomputedSymbols(position: SourcePosition, title: String, symbols: List<SymbolDefinition>, user: Ref<UserEntity>): Ref<PlaceCollectionEntity>
  /** Computes the places of the collection again in [scope]. */
  suspend fun updateSearchScope(scope: SearchScope, places: Ref<PlaceCollectionEntity>)
  /** The ranges around [position] that lead somewhere (a ctrl-click on them goes there). */
  suspend fun findHyperlinkReferences(position: SourcePosition): List<HyperlinkReference>

  companion object : ServiceKey<WorkspaceNavigationApi>
}

/** A range of a document that leads to a declaration. */
data class HyperlinkReference(val startOffset: Long, val endOffset: Long)
