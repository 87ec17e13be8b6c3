/*
 * What the daemon's highlights become in the editor: markup intervals with their styles, and the
 * problems' severities.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval
import fleet.frontend.editor.components.ProblemSeverity
import fleet.protocol.code.daemon.DaemonApi
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey

/** The style that the markup names. */
internal fun key(markup: DaemonApi.Highlight.Markup): TextAttributesKey = TextAttributesKey(markup.textAttributeKey)

fun DaemonApi.Highlight.Markup.toInterval(): Interval<Long, DaemonMarkupData> =
  Interval(id, startOffset, endOffset, false, false, DaemonMarkupData(this))

internal fun DaemonApi.Highlight.SemanticHighlight.toInterval(): Interval<Long, MarkupData> =
  Interval(id, startOffset, endOffset, false, false, TextAttributesKey(key))

/** Information is shown, not listed among the problems. */
internal fun DaemonApi.Severity.isProblem(): Boolean = this != DaemonApi.Severity.INFORMATION

internal fun DaemonApi.Severity.toProblemSeverity(): ProblemSeverity = when (this) {
  DaemonApi.Severity.ERROR -> ProblemSeverity.Error
  DaemonApi.Severity.WARNING -> ProblemSeverity.Warning
  DaemonApi.Severity.WEAK_WARNING, DaemonApi.Severity.INFORMATION -> ProblemSeverity.WeakWarning
}
