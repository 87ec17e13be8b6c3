/* Stand-in for the host's colour helpers (fleet.compose.theme.graphics): CSS colours and contrast. */
package fleet.compose.theme.graphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** The contrast ratio of two colours, from 1 (the same) to 21 (black on white). */
fun contrast(a: Color, b: Color): Double {
  val (light, dark) = listOf(a.luminance(), b.luminance()).sortedDescending()
  return (light + 0.05) / (dark + 0.05)
}

/** The colour of a CSS hex literal (#rgb, #rrggbb, #rrggbbaa); throws on anything else. */
fun Color.Companion.css(literal: String): Color {
  val hex = literal.trim().removePrefix("#")
  require(literal.trim().startsWith("#") && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) { "not a CSS colour: $literal" }
  val full = when (hex.length) {
    3 -> hex.map { "$it$it" }.joinToString("") + "ff"
    6 -> hex + "ff"
    8 -> hex
    else -> throw IllegalArgumentException("not a CSS colour: $literal")
  }
  val v = full.toLong(16)
  return Color(red = ((v shr 24) and 0xff).toInt(), green = ((v shr 16) and 0xff).toInt(), blue = ((v shr 8) and 0xff).toInt(), alpha = (v and 0xff).toInt())
}

/** The contrast ratio of two colours, from 1 (the same) to 21 (black on white). */
@JvmName("contrastWith")
fun Color.contrast(other: Color): Double {
  val a = luminance() + 0.05
  val b = other.luminance() + 0.05
  return maxOf(a, b).toDouble() / minOf(a, b).toDouble()
}

/** The colour as CSS writes it: #rrggbb. */
fun Color.toStringNoAlpha(): String =
  "#%02x%02x%02x".format((red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())

/** The colour with its alpha times [alpha]. */
fun Color.applyAlpha(alpha: Float): Color = copy(alpha = this.alpha * alpha)
