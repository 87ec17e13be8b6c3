/* Stand-in for the host's paragraph styles (fleet.compose.theme.text). */
package fleet.compose.theme.text

import androidx.compose.ui.text.style.TextAlign

/** How a text breaks into lines and is aligned. */
class NoriaParagraphStyle(val softWrap: Boolean = true, val textAlign: TextAlign = TextAlign.Start) {
  companion object {
    val multiline = NoriaParagraphStyle(softWrap = true)
    val centered = NoriaParagraphStyle(textAlign = TextAlign.Center)
  }
}

/** How a text is drawn: its style. */
data class TextSpec(val style: fleet.compose.theme.keys.TextStyleKey)

/** The height of an editor line. */
@androidx.compose.runtime.Composable
fun editorLineHeight(): androidx.compose.ui.unit.Dp = androidx.compose.ui.unit.Dp(16f)
