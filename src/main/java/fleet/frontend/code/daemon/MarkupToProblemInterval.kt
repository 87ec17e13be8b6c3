/*
 * Converts a markup into a problem interval over its offsets, reusing the markup id for both the
 * interval and the problem.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval

import fleet.frontend.editor.components.Problem
import fleet.protocol.code.daemon.DaemonApi

internal object MarkupToProblemInterval : (DaemonApi.Highlight.Markup) -> Interval<Long, Problem> {
  /**
   * A null description throws here; MarkupProblemFilter excludes such markups.
   */
  override fun invoke(markup: DaemonApi.Highlight.Markup) = Interval(
    markup.id,
    markup.startOffset,
    markup.endOffset,
    false,
    false,
    Problem(
      markup.id,
      markup.description!!,
      markup.severity.toProblemSeverity(),
    )
  )
}
