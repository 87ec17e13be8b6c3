/*
 * Features of an item with its session for the ranking: how the typed prefix matches the item's
 * lookup string, word by word (camel humps and `_` parts), and with or without case.
 */
package fleet.frontend.code.completion.sorting.common

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.api.feature.FeatureDeclaration
import com.jetbrains.ml.api.feature.FeatureFilter
import fleet.frontend.code.completion.sorting.CompletionItemAndSession
import fleet.frontend.code.completion.sorting.CompletionItemAndSessionFeatureProvider
import fleet.frontend.code.completion.sorting.ifAccepted

object CommonCompletionItemAndSessionFeatureProvider : CompletionItemAndSessionFeatureProvider() {
  /** How the prefix matches: the lookup string starts with it, it takes the words' first chars, it takes chars in order, or none of these. */
  enum class PrefixMatchingType { START_WITH, WORDS_FIRST_CHAR, GREEDY, UNKNOWN }

  internal object CurrentFeatures {
    val PREFIX_MATCHED_WORDS = FeatureDeclaration.float("prefix_matched_words") { "Words of the lookup string that the prefix matched" }
    val PREFIX_MATCHED_WORDS_RELATIVE = FeatureDeclaration.float("prefix_matched_words_relative") { "Share of the lookup string's words that the prefix matched" }
    val PREFIX_MATCHED_WORDS_CASE_RELATIVE = FeatureDeclaration.float("prefix_matched_words_case_relative") { "Share of the lookup string's words that the prefix matched with their case" }
    val PREFIX_MATCHING_TYPE = FeatureDeclaration.enum<PrefixMatchingType>("prefix_matching_type") { "How the prefix matches the lookup string" }
  }

  override val featureDeclarations: List<FeatureDeclaration<*>> = listOf(
    CurrentFeatures.PREFIX_MATCHED_WORDS,
    CurrentFeatures.PREFIX_MATCHED_WORDS_RELATIVE,
    CurrentFeatures.PREFIX_MATCHED_WORDS_CASE_RELATIVE,
    CurrentFeatures.PREFIX_MATCHING_TYPE,
  )

  override fun computeFeatures(instance: CompletionItemAndSession, filter: FeatureFilter): List<Feature> {
    val scores = lazy(MatchingScoresComputation(instance.session, instance.item))
    return listOfNotNull(
      filter.ifAccepted(CurrentFeatures.PREFIX_MATCHED_WORDS, PrefixMatchedWordsScore(scores)),
      filter.ifAccepted(CurrentFeatures.PREFIX_MATCHED_WORDS_RELATIVE, PrefixMatchedWordsRelativeScore(scores)),
      filter.ifAccepted(CurrentFeatures.PREFIX_MATCHED_WORDS_CASE_RELATIVE, PrefixMatchedWordsCaseRelativeScore(scores)),
      filter.ifAccepted(CurrentFeatures.PREFIX_MATCHING_TYPE, PrefixMatchingTypeScore(scores)),
    )
  }
}

/** Computes the [MatchingScores] of a prefix against a lookup string. */
internal class MatchingScoresBuilder {
  /** The words of [lookupString]: a new word starts at an upper-case letter after a lower-case one, and after `_`. */
  private fun words(lookupString: String): List<String> {
    val words = mutableListOf<StringBuilder>()
    lookupString.forEachIndexed { i, c ->
      val startsWord = i == 0 || c.isUpperCase() && lookupString[i - 1].isLowerCase() || lookupString[i - 1] == '_'
      if (c == '_') return@forEachIndexed
      if (startsWord || words.isEmpty()) words.add(StringBuilder())
      words.last().append(c)
    }
    return words.map { it.toString() }.filter { it.isNotEmpty() }
  }

  /** How many words the prefix's chars take in order, each word from its start (with [case], only chars of the same case). */
  private fun matchedWords(prefix: String, words: List<String>, case: Boolean): Int {
    var p = 0
    var matched = 0
    for (word in words) {
      if (p == prefix.length) break
      var i = 0
      while (p < prefix.length && i < word.length && prefix[p].equals(word[i], ignoreCase = !case)) { p++; i++ }
      if (i > 0) matched++
    }
    return if (p == prefix.length) matched else 0
  }

  fun build(prefix: String, lookupString: String): MatchingScores {
    val words = words(lookupString)
    val matched = matchedWords(prefix, words, case = false)
    val matchedCase = matchedWords(prefix, words, case = true)
    val type = when {
      lookupString.startsWith(prefix, ignoreCase = true) -> CommonCompletionItemAndSessionFeatureProvider.PrefixMatchingType.START_WITH
      matched > 0 && matched == prefix.length -> CommonCompletionItemAndSessionFeatureProvider.PrefixMatchingType.WORDS_FIRST_CHAR
      matched > 0 -> CommonCompletionItemAndSessionFeatureProvider.PrefixMatchingType.GREEDY
      else -> CommonCompletionItemAndSessionFeatureProvider.PrefixMatchingType.UNKNOWN
    }
    val count = words.size.coerceAtLeast(1).toFloat()
    return MatchingScores(matched.toFloat(), matchedCase.toFloat(), matched / count, matchedCase / count, type)
  }
}
