/*
 * Returns prefixMatchedWordsCaseRelative from a Lazy MatchingScores, computing the scores on first
 * access.
 */
package fleet.frontend.code.completion.sorting.common

internal class PrefixMatchedWordsCaseRelativeScore(private val matchingScores: Lazy<MatchingScores>) : () -> Float {
  override fun invoke(): Float = matchingScores.value.prefixMatchedWordsCaseRelative
}
