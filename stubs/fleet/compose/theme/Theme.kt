/* Stand-in for the host's Compose theme (fleet.compose.theme): plain colours by key. */
package fleet.compose.theme

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.keys.ThemeKey

object Theme {
  operator fun get(key: ThemeKey): Color = key.color
}

fun getTheme(): Theme = Theme
