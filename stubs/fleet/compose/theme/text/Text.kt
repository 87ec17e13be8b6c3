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
