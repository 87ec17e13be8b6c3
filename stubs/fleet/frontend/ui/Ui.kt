/* Stand-in for the host frontend's UI helpers (fleet.frontend.ui): a platform name matcher as the UI's matcher. */
package fleet.frontend.ui

import com.intellij.psi.codeStyle.MinusculeMatcher
import fleet.compose.theme.text.TextMatching

fun MinusculeMatcher.toMatcher(): TextMatching.Matcher {
  val matcher = this
  return object : TextMatching.Matcher {
    override fun matchingDegree(name: String): Int = matcher.matchingDegree(name)
    override fun matches(name: String): Boolean = matcher.matches(name)
    override fun matchingFragments(name: String): List<IntRange> = matcher.matchingFragments(name).orEmpty()
    override fun toString(): String = matcher.pattern
  }
}
