/* Stand-in for the host's settings view helpers (fleet.plugins.misc.frontend.settings): a setting's name, marked where the search matches. */
package fleet.plugins.misc.frontend.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.components.Matcher
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher

@Composable
fun renderName(name: String, matcher: Matcher) {
  UiText(buildStringWithMatcher(name, matcher, Color(0xFFE08A00)))
}
