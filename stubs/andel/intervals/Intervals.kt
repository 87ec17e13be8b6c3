/* Stand-in for the host's interval sets (andel.intervals): ranges of a document, each with its data, found by overlap. */
package andel.intervals

data class Interval<K : Comparable<K>, V>(val id: Long, val from: K, val to: K, val data: V)

class Intervals<K : Comparable<K>, V>(private val intervals: List<Interval<K, V>>) {
  /** The intervals that overlap or touch [from, to], by start. */
  fun query(from: K, to: K): List<Interval<K, V>> =
    intervals.filter { it.from <= to && from <= it.to }.sortedBy { it.from }

  companion object {
    fun <K : Comparable<K>, V> of(intervals: List<Interval<K, V>>): Intervals<K, V> = Intervals(intervals)
  }
}
