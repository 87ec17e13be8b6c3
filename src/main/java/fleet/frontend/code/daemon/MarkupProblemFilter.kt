/*
 * Keeps only markups that have a description and whose severity counts as a problem.
 */
package fleet.frontend.code.daemon

import fleet.protocol.code.daemon.DaemonApi

internal object MarkupProblemFilter : (DaemonApi.Highlight.Markup) -> Boolean {
  override fun invoke(markup: DaemonApi.Highlight.Markup) =
    markup.description != null && markup.severity.isProblem()
}
