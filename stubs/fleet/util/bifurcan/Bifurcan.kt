/* Stand-in for the host's persistent collections (fleet.util.bifurcan): a list, and a map sorted by key that a linear (mutable) copy edits in place. */
package fleet.util.bifurcan


class SortedMap<K : Comparable<K>, V> private constructor(private val map: java.util.TreeMap<K, V>) {
  constructor() : this(java.util.TreeMap())

  val values: Collection<V> get() = map.values

  /** A copy that the edits below change in place. */
  fun linear(): SortedMap<K, V> = SortedMap(java.util.TreeMap(map))

  fun put(key: K, value: V): SortedMap<K, V> = apply { map[key] = value }
  fun remove(key: K): SortedMap<K, V> = apply { map.remove(key) }
  fun clear(): SortedMap<K, V> = apply { map.clear() }
}

/** The host's persistent list: here Kotlin's list. */
typealias List<T> = kotlin.collections.List<T>
