/* Stand-in for the host's colour helpers (fleet.compose.theme.graphics). */
package fleet.compose.theme.graphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** The contrast ratio of two colours, from 1 (the same) to 21 (black on white). */
fun contrast(a: Color, b: Color): Double {
  val (light, dark) = listOf(a.luminance(), b.luminance()).sortedDescending()
  return (light + 0.05) / (dark + 0.05)
}
