/* Stand-in for the host's interval sets (andel.intervals): ranges of a document, each with its data, found by overlap. */
package andel.intervals

/** A range with its data; a greedy end takes in what is inserted at it. */
data class Interval<K : Comparable<K>, out V>(val id: Long, val from: K, val to: K, val greedyLeft: Boolean, val greedyRight: Boolean, val data: V) {
  constructor(id: Long, from: K, to: K, data: V) : this(id, from, to, false, false, data)
}

class Intervals<K : Comparable<K>, out V>(private val intervals: List<Interval<K, V>>) {
  /** The intervals that overlap or touch [from, to], by start. */
  fun query(from: K, to: K): Sequence<Interval<K, V>> =
    intervals.filter { it.from <= to && from <= it.to }.sortedBy { it.from }.asSequence()

  /** The same, from the last start to the first. */
  fun queryReversed(from: K, to: K): Sequence<Interval<K, V>> =
    intervals.filter { it.from <= to && from <= it.to }.sortedByDescending { it.from }.asSequence()

  fun asIterable(): Iterable<Interval<K, V>> = intervals.sortedBy { it.from }

  fun findById(id: Long): Interval<K, V>? = intervals.firstOrNull { it.id == id }

  fun getById(id: Long): Interval<K, V> = findById(id) ?: throw NoSuchElementException("no interval $id")

  fun addIntervals(added: Iterable<Interval<K, @UnsafeVariance V>>): Intervals<K, V> = Intervals(intervals + added)

  fun removeByIds(ids: Collection<Long>): Intervals<K, V> = Intervals(intervals.filter { it.id !in ids })

  override fun toString(): String = intervals.toString()

  companion object {
    fun <K : Comparable<K>, V> of(intervals: List<Interval<K, V>>): Intervals<K, V> = Intervals(intervals)

    fun <V> empty(): Intervals<Long, V> = Intervals(emptyList())

    /** Sets whose intervals stay when an edit makes them empty. */
    fun keepingCollapsed(): IntervalsFactory = IntervalsFactory(true)

    /** Sets whose intervals go when an edit makes them empty. */
    fun <T> droppingCollapsed(): IntervalsFactory = IntervalsFactory(false)
  }
}

/** Makes interval sets of offsets. */
class IntervalsFactory(val keepCollapsed: Boolean) {
  fun <V> empty(): Intervals<Long, V> = Intervals(emptyList())

  fun <V> fromSingle(from: Long, to: Long, id: Long, data: V, greedyLeft: Boolean, greedyRight: Boolean): Intervals<Long, V> =
    Intervals(listOf(Interval(id, from, to, greedyLeft, greedyRight, data)))

  fun <V> fromIntervals(intervals: List<Interval<Long, V>>): Intervals<Long, V> = Intervals(intervals)
}

@JvmName("getByIdOf")
fun <K : Comparable<K>, V> Intervals<K, V>.getById(id: Long): Interval<K, V> = findById(id) ?: throw NoSuchElementException("no interval $id")
