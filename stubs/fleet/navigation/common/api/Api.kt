/* Stand-in for the host's navigation targets (fleet.navigation.common.api): a view of some type at a location in it. */
package fleet.navigation.common.api

data class ViewTypeId<T>(val id: String)

data class ViewLocation<T>(val viewType: ViewTypeId<T>, val location: T)
