/*
 * Stand-in for the host's interval trees (andel.intervals): ranges of a text carrying data, found by
 * the offsets they cover, and moved with the text's edits.
 */
package andel.intervals

import andel.operation.Operation
import andel.operation.Sticky
import andel.operation.transformOnto

/** [from, to) with its data, under its [id]; a greedy end grows with an insert made right at it. */
data class Interval<K, out T>(val id: K, val from: Long, val to: Long, val greedyLeft: Boolean, val greedyRight: Boolean, val data: T) {
  constructor(id: K, from: Long, to: Long, data: T) : this(id, from, to, false, false, data)
}

class Intervals<K, out T>(private val items: List<Interval<K, T>>, private val keepCollapsed: Boolean = false) : IntervalsQuery<K, T> {
  /** The intervals that touch [from, to], both ends included, by their start. */
  override fun query(from: Long, to: Long): Sequence<Interval<K, T>> =
    items.asSequence().filter { it.from <= to && it.to >= from }.sortedBy { it.from }

  /** The same, from the last start to the first. */
  fun queryReversed(from: Long, to: Long): Sequence<Interval<K, T>> =
    items.asSequence().filter { it.from <= to && it.to >= from }.sortedByDescending { it.from }

  override fun asIterable(): Iterable<Interval<K, T>> = items.sortedBy { it.from }

  fun findById(id: K): Interval<K, T>? = items.firstOrNull { it.id == id }

  fun getById(id: K): Interval<K, T> = findById(id) ?: throw NoSuchElementException("no interval $id")

  fun addIntervals(added: Iterable<Interval<K, @UnsafeVariance T>>): Intervals<K, T> = Intervals(items + added, keepCollapsed)

  fun removeByIds(ids: Collection<K>): Intervals<K, T> = Intervals(items.filter { it.id !in ids }, keepCollapsed)

  /** The intervals after [operation]; collapsed ones go unless they are kept. */
  fun transformOnto(operation: Operation): Intervals<K, T> = Intervals(items.mapNotNull { interval ->
    val from = transformOnto(interval.from, operation, if (interval.greedyLeft) Sticky.LEFT else Sticky.RIGHT)
    val to = maxOf(from, transformOnto(interval.to, operation, if (interval.greedyRight || interval.from == interval.to) Sticky.RIGHT else Sticky.LEFT))
    interval.copy(from = from, to = to).takeIf { keepCollapsed || from < to || interval.from == interval.to }
  }, keepCollapsed)

  override fun toString(): String = items.toString()

  /** Makes intervals that keep or drop those that edits collapse. */
  class Factory(val keepCollapsed: Boolean) {
    fun <T> fromIntervals(intervals: Iterable<Interval<Long, T>>): Intervals<Long, T> = Intervals(intervals.toList(), keepCollapsed)
    fun <T> fromSingle(interval: Interval<Long, T>): Intervals<Long, T> = Intervals(listOf(interval), keepCollapsed)
    fun <T> fromSingle(from: Long, to: Long, id: Long, data: T, greedyLeft: Boolean, greedyRight: Boolean): Intervals<Long, T> =
      fromSingle(Interval(id, from, to, greedyLeft, greedyRight, data))
    fun <T> empty(): Intervals<Long, T> = Intervals(emptyList(), keepCollapsed)
  }

  companion object {
    /** Sets whose intervals stay when an edit makes them empty. */
    fun keepingCollapsed(): Factory = Factory(true)

    /** Sets whose intervals go when an edit makes them empty. */
    fun <T> droppingCollapsed(): Factory = Factory(false)

    fun <K, T> of(intervals: List<Interval<K, T>>): Intervals<K, T> = Intervals(intervals)

    fun <T> empty(): Intervals<Long, T> = Intervals(emptyList())
  }
}

typealias IntervalsFactory = Intervals.Factory

@JvmName("getByIdOf")
fun <K, V> Intervals<K, V>.getById(id: K): Interval<K, V> = findById(id) ?: throw NoSuchElementException("no interval $id")

/** What can be read of a set of intervals: those touching a range, or all of them by their start. */
interface IntervalsQuery<K, out T> {
  fun query(from: Long, to: Long): Sequence<Interval<K, T>>
  fun asIterable(): Iterable<Interval<K, T>>
}
