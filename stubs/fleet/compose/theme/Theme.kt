/* Stand-in for the host's theme (fleet.compose.theme): plain colours by key, and surfaces. */
package fleet.compose.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.keys.ThemeKey

class Theme {
  operator fun get(key: ThemeKey): Color = key.color
}

val theme: Theme = Theme()

/** A background with a border around it. */
fun Modifier.surface(backgroundColor: Color, borderThickness: Dp, borderColor: Color, shape: Shape): Modifier =
  border(borderThickness, borderColor, shape).background(backgroundColor, shape)
