/* Stand-in for the host's small utilities (fleet.util). */
package fleet.util

import java.util.EnumSet
fun <E : Enum<E>> enumSetOf(first: E, vararg rest: E): EnumSet<E> = EnumSet.of(first, *rest)

/** The only element, null when there is none; throws when there are several. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val list = toList()
  require(list.size <= 1) { "expected at most one element, got ${list.size}" }
  return list.singleOrNull()
}

fun <K : Comparable<K>, V> sortedMapOf(): fleet.util.bifurcan.SortedMap<K, V> = fleet.util.bifurcan.SortedMap()
/** The host's random numbers. */
typealias Random = kotlin.random.Random

/** A random unique id. */
@kotlinx.serialization.Serializable
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString())
  }
}

fun ByteArray.decodeToStringUtf8(): String = decodeToString()
