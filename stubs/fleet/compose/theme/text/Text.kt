/* Stand-in for the host's paragraph styles and text specs (fleet.compose.theme.text): fonts, looks of the editor's scheme, the monospaced font's metrics (also measured outside of the UI's composition). */
package fleet.compose.theme.text

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** How a text breaks into lines and is aligned. */
class NoriaParagraphStyle(val softWrap: Boolean = true, val textAlign: TextAlign = TextAlign.Start) {
  /** At most [maxLines] lines (one line does not wrap), cut with [ellipsis]. */
  constructor(maxLines: Long, ellipsis: String) : this(softWrap = maxLines != 1L)

  companion object {
    val multiline = NoriaParagraphStyle(softWrap = true)
    val centered = NoriaParagraphStyle(textAlign = TextAlign.Center)
    val oneLine = NoriaParagraphStyle(softWrap = false)
  }
}

/** The height of an editor line. */
@androidx.compose.runtime.Composable
fun editorLineHeight(): androidx.compose.ui.unit.Dp = androidx.compose.ui.unit.Dp(16f)

object TextMatching {
  /** Matches names against a pattern: which parts matched, how well, or not at all ([Int.MIN_VALUE]). */
  interface Matcher : fleet.compose.theme.components.Matcher {
    fun matchingDegree(name: String): Int
    fun matches(name: String): Boolean
  }
}

/** A font: its size, family, slant and weight. */
data class FontSpec(
  val fontSize: androidx.compose.ui.unit.TextUnit,
  val family: String = "SansSerif",
  val italic: Boolean = false,
  val weight: androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
) {
  val size: androidx.compose.ui.unit.TextUnit get() = fontSize
  fun toSwingFontFamily(): String = family
  fun toSwingCssWeight(): String = weight.weight.toString()
}

/** How a text is set: its font. */
data class TextSpec(
  val style: fleet.compose.theme.keys.TextStyleKey = fleet.compose.theme.keys.TextStyleKeys.default,
  val fontSpec: FontSpec = FontSpec(androidx.compose.ui.unit.TextUnit(13f, androidx.compose.ui.unit.TextUnitType.Sp)),
  val lineHeight: androidx.compose.ui.unit.TextUnit? = null,
  val letterSpacing: androidx.compose.ui.unit.TextUnit = 0.sp,
  val wordSpacing: androidx.compose.ui.unit.TextUnit = 0.sp,
)

/** The editor's text: the font of the `editor.fontSize` setting. */
fun noria.NoriaContext.editorTextSpec(): TextSpec =
  TextSpec(fontSpec = FontSpec(androidx.compose.ui.unit.TextUnit(fleet.common.settings.SettingsStore.get(fleet.frontend.editor.EditorRenderingSettingsKeys.fontSize), androidx.compose.ui.unit.TextUnitType.Sp)))

/** The metrics of [char] set in [spec]: its font's size. */
fun noria.NoriaContext.paragraphCharacterMetrics(char: Char, spec: TextSpec, paragraphStyle: NoriaParagraphStyle): noria.ui.components.editor.CharacterMetrics =
  noria.ui.components.editor.CharacterMetrics(spec.fontSpec.fontSize.value)

/** How a text is drawn beyond its style: its colour and its decoration. */
data class TextAttributes(val foregroundColor: androidx.compose.ui.graphics.Color? = null, val decoration: Decoration? = null, val fontModifier: FontModifier? = null) {
  /** A line through or under the text, in [textColor] where given. */
  data class Decoration(val strikethrough: Boolean, val textColor: androidx.compose.ui.graphics.Color? = null) {
    val color: androidx.compose.ui.graphics.Color? get() = textColor
  }
}

/** Bold or italic, as a look of the scheme makes its text. */
data class FontModifier(val bold: Boolean, val italic: Boolean)

/** The theme's text spec of [key] (the code style in the monospaced family). */
fun noria.NoriaContext.textSpec(key: fleet.compose.theme.keys.TextStyleKey): TextSpec =
  TextSpec(key, FontSpec(key.fontSize, if (key.name == "code") "Monospaced" else "SansSerif", false, key.fontWeight))

/** The metrics of the editor's monospaced font at its paragraph size. */
class FontMetrics(val charWidth: Float)

/** The width of a char of the editor's monospaced font, as Compose measures it. */
@androidx.compose.runtime.Composable
fun paragraphMonospacedEditorFontMetrics(): FontMetrics {
  val measurer = androidx.compose.ui.text.rememberTextMeasurer()
  val width = measurer.measure("m".repeat(10), androidx.compose.ui.text.TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = 13.sp)).size.width
  return FontMetrics(width / 10f)
}

/** The metrics of the editor's monospaced font at the `editor.fontSize` setting, as a paragraph sets it. */
fun noria.NoriaContext.paragraphMonospacedEditorFontMetrics(): noria.ui.components.editor.MonospacedFontMetrics = monospacedEditorFontMetrics(grid = false)

/** The same, each char on a grid of whole pixels. */
fun noria.NoriaContext.gridAlignedMonospacedEditorFontMetrics(): noria.ui.components.editor.MonospacedFontMetrics = monospacedEditorFontMetrics(grid = true)

private fun monospacedEditorFontMetrics(grid: Boolean): noria.ui.components.editor.MonospacedFontMetrics {
  val measurer = androidx.compose.ui.text.TextMeasurer(androidx.compose.ui.text.font.createFontFamilyResolver(), androidx.compose.ui.unit.Density(1f),
                                                       androidx.compose.ui.unit.LayoutDirection.Ltr)
  val fontSize = fleet.common.settings.SettingsStore.get(fleet.frontend.editor.EditorRenderingSettingsKeys.fontSize).sp
  val layout = measurer.measure("m".repeat(10), androidx.compose.ui.text.TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, fontSize = fontSize))
  val width = ((layout.getLineRight(0) - layout.getLineLeft(0)) / 10f).let { if (grid) kotlin.math.ceil(it) else it }
  val height = (layout.getLineBottom(0) - layout.getLineTop(0)).let { if (grid) kotlin.math.ceil(it) else it }
  return noria.ui.components.editor.MonospacedFontMetrics(width, androidx.compose.ui.unit.Dp(height))
}
