/*
 * Shows the no-problems icon on a rounded tag in the success background color, with a "No problems
 * found" tooltip.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.theme
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.icons.IconKeys
import noria.NoriaContext

@Composable internal fun NoriaContext.NoProblemsFoundIcon() {
  // Modifier order matters here: the roundedCornerSize padding lies outside the tinted background,
  // while the inner 2.dp padding sits inside it and spaces the icon from the tag edge. The tint
  // map sets only the "icon" layer, to the success foreground color.
  Icon(
    key = IconKeys.noProblemsFound,
    modifier = Modifier
      .padding(roundedCornerSize)
      .tooltip("No problems found")
      .background(theme[ThemeKeys.problemsWidgetTagSuccessBackground], RoundedCornerShape(4.dp))
      .padding(2.dp),
    tint = mapOf(
      "icon" to theme[ThemeKeys.problemsWidgetTagSuccessForeground],
    )
  )
}
