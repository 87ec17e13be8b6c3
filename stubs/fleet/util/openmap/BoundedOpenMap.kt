/* Stand-in for the host's typed metadata map (fleet.util.openmap): values for keys of a domain. */
package fleet.util.openmap

class BoundedOpenMap<in Domain, out V> private constructor(val values: Map<Any, V>) {
  /** A key of the map, whose values are of type [T]. */
  interface Key<T>

  /** The value for [key], if the map has one. */
  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: Key<T>): T? = values[key] as T?

  companion object {
    fun <Domain, V> empty(): BoundedOpenMap<Domain, V> = BoundedOpenMap(emptyMap())
  }
}
