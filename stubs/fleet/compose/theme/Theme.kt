/* Stand-in for the host's theme (fleet.compose.theme): plain colours, the popup frame and surfaces. */
package fleet.compose.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.ThemeKey
import fleet.compose.theme.keys.ThemeKeys
import noria.NoriaContext

/** The colours of the plain theme. */
object theme {
  private val colors = mapOf(ThemeKeys.popupBackground to Color(0xFFF7F8FA), ThemeKeys.border to Color(0xFFB0B3BA))

  operator fun get(key: ThemeKey): Color = colors[key] ?: Color.Black
}

/** The frame of a popup. */
val NoriaContext.defaultPopupModifier: Modifier
  get() = Modifier.background(theme[ThemeKeys.popupBackground]).border(1.dp, theme[ThemeKeys.border])

fun Modifier.surface(background: Color, thickness: Dp, border: Color, shape: Shape): Modifier =
  background(background, shape).border(thickness, border, shape)
