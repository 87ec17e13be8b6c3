/* Stand-in for the host's typed metadata map (fleet.util.openmap). */
package fleet.util.openmap

class BoundedOpenMap private constructor(val values: Map<Any, Any?>) {
  companion object {
    fun empty(): BoundedOpenMap = BoundedOpenMap(emptyMap())
  }
}
