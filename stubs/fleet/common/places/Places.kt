/*
 * Stand-in for the host's places (fleet.common.places): a named collection of navigation results
 * in the shared database, with the search scope it was computed in and the scopes it may switch to.
 */
package fleet.common.places

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.protocol.code.navigation.Place
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.builtins.serializer

/** Where a search looks. */
data class SearchScope(val name: String)

data class PlaceCollectionEntity(override val eid: EID) : Entity {
  val name: String by NameAttr
  val places: List<Place> by PlacesAttr
  val searchScope: SearchScope? by SearchScopeAttr
  val searchScopes: List<SearchScope> by SearchScopesAttr
  val user: UserEntity? by UserAttr

  companion object : EntityType<PlaceCollectionEntity>(PlaceCollectionEntity::class, ::PlaceCollectionEntity) {
    val NameAttr = requiredValue("name", String.serializer())
    val PlacesAttr = requiredTransient<List<Place>>("places")
    val SearchScopeAttr = optionalTransient<SearchScope>("searchScope")
    val SearchScopesAttr = requiredTransient<List<SearchScope>>("searchScopes")
    val UserAttr = optionalRef<UserEntity>("user")
  }
}

/** A new collection named [name] of the places that [placesFactory] makes of the items of [data]. */
suspend fun <T> collectPlaces(name: String, data: Flow<T>, placesFactory: suspend (T) -> Place?): PlaceCollectionEntity {
  val places = data.mapNotNull { placesFactory(it) }.toList()
  return change {
    PlaceCollectionEntity.new {
      it[PlaceCollectionEntity.NameAttr] = name
      it[PlaceCollectionEntity.PlacesAttr] = places
      it[PlaceCollectionEntity.SearchScopesAttr] = emptyList()
    }
  }
}
