/* Stand-in for the host's paragraph styles (fleet.compose.theme.text). */
package fleet.compose.theme.text

import androidx.compose.ui.text.style.TextAlign

/** How a text breaks into lines and is aligned. */
class NoriaParagraphStyle(val softWrap: Boolean = true, val textAlign: TextAlign = TextAlign.Start) {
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

/** A font: its size. */
data class FontSpec(val fontSize: androidx.compose.ui.unit.TextUnit)

/** How a text is set: its font. */
data class TextSpec(val style: fleet.compose.theme.keys.TextStyleKey = fleet.compose.theme.keys.TextStyleKeys.default, val fontSpec: FontSpec = FontSpec(androidx.compose.ui.unit.TextUnit(13f, androidx.compose.ui.unit.TextUnitType.Sp)))

/** The editor's text: the font of the `editor.fontSize` setting. */
fun noria.NoriaContext.editorTextSpec(): TextSpec =
  TextSpec(fontSpec = FontSpec(androidx.compose.ui.unit.TextUnit(fleet.common.settings.SettingsStore.get(fleet.frontend.editor.EditorRenderingSettingsKeys.fontSize), androidx.compose.ui.unit.TextUnitType.Sp)))

/** The metrics of [char] set in [spec]: its font's size. */
fun noria.NoriaContext.paragraphCharacterMetrics(char: Char, spec: TextSpec, paragraphStyle: NoriaParagraphStyle): noria.ui.components.editor.CharacterMetrics =
  noria.ui.components.editor.CharacterMetrics(spec.fontSpec.fontSize.value)

/** How a text is drawn beyond its style: its colour and its decoration. */
data class TextAttributes(val foregroundColor: androidx.compose.ui.graphics.Color? = null, val decoration: Decoration? = null) {
  /** A line through or under the text, in [textColor] where given. */
  data class Decoration(val strikethrough: Boolean, val textColor: androidx.compose.ui.graphics.Color? = null)
}
