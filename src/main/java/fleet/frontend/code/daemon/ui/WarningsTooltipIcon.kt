/*
 * Draws the yellow warning-outline icon that the warnings tooltip box shows.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.theme
import fleet.compose.theme.components.Icon
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.icons.IconKeys
import noria.NoriaContext

@Composable internal fun NoriaContext.WarningsTooltipIcon() {
  // Each side of the icon is 4.dp smaller than cardSize, and 6.dp of padding surrounds it; only
  // the "icon" tint key is set, to the yellow icon background color.
  Icon(
    key = IconKeys.warningOutline,
    size = DpSize(cardSize - 4.dp, cardSize - 4.dp),
    modifier = Modifier.padding(6.dp),
    tint = mapOf(
      "icon" to theme[ThemeKeys.iconBackgroundYellow]
    )
  )
}
