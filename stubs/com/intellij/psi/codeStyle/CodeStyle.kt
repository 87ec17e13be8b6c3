/*
 * Stand-in for the platform's name matcher (com.intellij.psi.codeStyle.NameUtil): a pattern
 * matches a name by its chars in order, word starts (camel humps, after `_`) preferred; a leading
 * `*` lets the match start anywhere in the name.
 */
package com.intellij.psi.codeStyle

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  fun buildMatcher(pattern: String): MatcherBuilder = MatcherBuilder(pattern)

  class MatcherBuilder internal constructor(
    private val pattern: String,
    private val typoTolerant: Boolean = false,
    private val caseSensitivity: MatchingCaseSensitivity = MatchingCaseSensitivity.NONE,
  ) {
    /** A name that needs one char of the pattern left out still matches, lower. */
    fun typoTolerant(): MatcherBuilder = MatcherBuilder(pattern, true, caseSensitivity)
    fun withCaseSensitivity(sensitivity: MatchingCaseSensitivity): MatcherBuilder = MatcherBuilder(pattern, typoTolerant, sensitivity)
    fun build(): MinusculeMatcher = MinusculeMatcher(pattern.removePrefix("*"), pattern.startsWith("*"), typoTolerant, caseSensitivity)
  }
}

class MinusculeMatcher internal constructor(
  val pattern: String,
  private val anywhere: Boolean,
  private val typoTolerant: Boolean,
  private val caseSensitivity: NameUtil.MatchingCaseSensitivity,
) {
  /** The ranges of [name] that the pattern matched, null where it does not match. */
  fun matchingFragments(name: String): List<IntRange>? =
    fragments(name, pattern) ?: if (typoTolerant && pattern.length > 1) pattern.indices.firstNotNullOfOrNull { fragments(name, pattern.removeRange(it, it + 1)) } else null

  fun matches(name: String): Boolean = matchingFragments(name) != null

  /**
   * How well [name] matches, higher is better: a match at the name's start, in few fragments, each
   * at a word start, covering much of the name; [Int.MIN_VALUE] where it does not match.
   */
  fun matchingDegree(name: String): Int {
    val fragments = matchingFragments(name) ?: return Int.MIN_VALUE
    if (fragments.isEmpty()) return 0
    val exact = fragments(name, pattern) != null
    return (if (fragments.first().first == 0) 1000 else 0) - 100 * fragments.size +
           10 * fragments.count { isWordStart(name, it.first) } + (if (exact) 500 else 0) - (name.length - pattern.length)
  }

  private fun charsMatch(p: Char, n: Char, first: Boolean): Boolean = when (caseSensitivity) {
    NameUtil.MatchingCaseSensitivity.ALL -> p == n
    NameUtil.MatchingCaseSensitivity.FIRST_LETTER -> if (first) p == n else p.equals(n, ignoreCase = true)
    NameUtil.MatchingCaseSensitivity.NONE -> p.equals(n, ignoreCase = true)
  }

  private fun isWordStart(name: String, i: Int): Boolean =
    i == 0 || name[i].isUpperCase() && !name[i - 1].isUpperCase() || !name[i - 1].isLetterOrDigit() && name[i].isLetterOrDigit()

  /** The pattern's chars in order: each fragment goes on contiguously, a new one starts at a word start (or anywhere for the first, with `*`). */
  private fun fragments(name: String, pattern: String): List<IntRange>? {
    if (pattern.isEmpty()) return emptyList()
    val starts = if (anywhere) name.indices.filter { charsMatch(pattern[0], name[it], true) } else listOf(0).filter { name.isNotEmpty() && charsMatch(pattern[0], name[0], true) }
    for (start in starts.sortedBy { if (isWordStart(name, it)) 0 else 1 }) {
      match(name, pattern, start, 0)?.let { return it }
    }
    return null
  }

  private fun match(name: String, pattern: String, at: Int, from: Int): List<IntRange>? {
    var i = at
    var p = from
    while (p < pattern.length && i < name.length && charsMatch(pattern[p], name[i], p == 0)) { i++; p++ }
    if (i == at) return null
    val fragment = at until i
    if (p == pattern.length) return listOf(fragment)
    // the rest starts a new fragment at a later word start (or goes on after a space or separator in the pattern)
    for (next in i until name.length) {
      if ((isWordStart(name, next) || !pattern[p].isLetterOrDigit()) && charsMatch(pattern[p], name[next], false)) {
        match(name, pattern, next, p)?.let { return listOf(fragment) + it }
      }
    }
    return null
  }
}
