/*
 * Computes prefix-matching scores between a typed prefix and a candidate lookup string, or returns
 * an all-zero UNKNOWN result when either string is empty.
 */
package fleet.frontend.code.completion.sorting.common

internal data class MatchingScores(
    val prefixMatchedWords: Float,
    val prefixMatchedWordsCase: Float,
    val prefixMatchedWordsRelative: Float,
    val prefixMatchedWordsCaseRelative: Float,
    val type: CommonCompletionItemAndSessionFeatureProvider.PrefixMatchingType
) {
    companion object {
        /**
         * Shared all-zero result with UNKNOWN matching type, reused for every empty input.
         */
        private val EMPTY: MatchingScores = MatchingScores(0f, 0f, 0f, 0f, CommonCompletionItemAndSessionFeatureProvider.PrefixMatchingType.UNKNOWN)

        fun compute(prefix: String, lookupString: String): MatchingScores {
            return when {
                // A new MatchingScoresBuilder does the scoring, but only when both strings are
                // non-empty.
                prefix.isNotEmpty() && lookupString.isNotEmpty() -> MatchingScoresBuilder().build(prefix, lookupString)
                else -> EMPTY
            }
        }
    }
}
