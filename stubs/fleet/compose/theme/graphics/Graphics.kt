/* Stand-in for the host's colour helpers (fleet.compose.theme.graphics). */
package fleet.compose.theme.graphics

import androidx.compose.ui.graphics.Color

/** The colour as CSS writes it: #rrggbb. */
fun Color.toStringNoAlpha(): String =
  "#%02x%02x%02x".format((red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
