/*
 * A private function object that yields every problem interval by querying the whole range from 0
 * to Long.MAX_VALUE.
 */
package fleet.frontend.code.daemon.ui

import andel.intervals.Interval
import andel.intervals.Intervals
import fleet.frontend.editor.components.Problem

private object AllProblemsQuery : (Intervals<Long, Problem>) -> Sequence<Interval<Long, Problem>> {
  override fun invoke(intervals: Intervals<Long, Problem>): Sequence<Interval<Long, Problem>> {
    return intervals.query(0L, Long.MAX_VALUE)
  }
}
