/*
 * Returns the matching type from a Lazy MatchingScores; when several scorers hold the same Lazy,
 * only the first invocation computes it.
 */
package fleet.frontend.code.completion.sorting.common

import fleet.frontend.code.completion.sorting.common.CommonCompletionItemAndSessionFeatureProvider.PrefixMatchingType

internal class PrefixMatchingTypeScore(private val matchingScores: Lazy<MatchingScores>) : () -> PrefixMatchingType {
  override fun invoke(): PrefixMatchingType = matchingScores.value.type
}
