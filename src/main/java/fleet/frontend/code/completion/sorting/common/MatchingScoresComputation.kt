/*
 * Wraps matching the session prefix against one item's lookup string as a function object, so
 * MatchingScores.compute runs only when invoked.
 */
package fleet.frontend.code.completion.sorting.common

import fleet.frontend.code.completion.sorting.CompletionItemMLView
import fleet.frontend.code.completion.sorting.CompletionSessionMLView

internal class MatchingScoresComputation(
  private val session: CompletionSessionMLView,
  private val item: CompletionItemMLView
) : (() -> MatchingScores) {
  override operator fun invoke(): MatchingScores = MatchingScores.compute(session.prefix, item.lookupString)
}
