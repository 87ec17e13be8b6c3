/* Stand-in for the host's typed metadata map (fleet.util.openmap): values for keys of a domain. */
package fleet.util.openmap

class BoundedOpenMap<in Domain, out V> private constructor(val values: Map<Any, V>) {
  companion object {
    fun <Domain, V> empty(): BoundedOpenMap<Domain, V> = BoundedOpenMap(emptyMap())
  }
}
