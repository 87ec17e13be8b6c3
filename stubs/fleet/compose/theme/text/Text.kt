/* Stand-in for the host's paragraph styles and text specs (fleet.compose.theme.text): fonts, looks of the editor's scheme, the monospaced font's metrics. */
package fleet.compose.theme.text

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** How a text breaks into lines and is aligned. */
class NoriaParagraphStyle(val softWrap: Boolean = true, val textAlign: TextAlign = TextAlign.Start) {
  companion object {
    val multiline = NoriaParagraphStyle(softWrap = true)
    val centered = NoriaParagraphStyle(textAlign = TextAlign.Center)
  }
}

/** The look of a style of the editor's scheme. */
data class TextAttributes(val foregroundColor: androidx.compose.ui.graphics.Color?, val decoration: Decoration?, val fontModifier: FontModifier?)

data class Decoration(val color: androidx.compose.ui.graphics.Color?)

data class FontModifier(val bold: Boolean, val italic: Boolean)

/** A font: its family, size, slant and weight. */
class FontSpec(val family: String, val size: androidx.compose.ui.unit.TextUnit, val italic: Boolean, val weight: androidx.compose.ui.text.font.FontWeight) {
  fun toSwingFontFamily(): String = family
  fun toSwingCssWeight(): String = weight.weight.toString()
}

/** A text style as the theme gives it. */
class TextSpec(
  val fontSpec: FontSpec,
  val lineHeight: androidx.compose.ui.unit.TextUnit?,
  val letterSpacing: androidx.compose.ui.unit.TextUnit,
  val wordSpacing: androidx.compose.ui.unit.TextUnit,
)

/** The theme's text style of [key] (the code style in the monospaced family). */
fun noria.NoriaContext.textSpec(key: fleet.compose.theme.keys.TextStyleKey): TextSpec =
  TextSpec(FontSpec(if (key.name == "code") "Monospaced" else "SansSerif", key.fontSize, false, key.fontWeight), null, 0.sp, 0.sp)

/** The metrics of the editor's monospaced font at its paragraph size. */
class FontMetrics(val charWidth: Float)

/** The width of a char of the editor's monospaced font, as Compose measures it. */
@androidx.compose.runtime.Composable
fun paragraphMonospacedEditorFontMetrics(): FontMetrics {
  val measurer = androidx.compose.ui.text.rememberTextMeasurer()
  val width = measurer.measure("m".repeat(10), androidx.compose.ui.text.TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = 13.sp)).size.width
  return FontMetrics(width / 10f)
}
