/* Stand-in for the host's paragraph styles (fleet.compose.theme.text). */
package fleet.compose.theme.text

import androidx.compose.ui.text.style.TextAlign

class NoriaParagraphStyle(val textAlign: TextAlign) {
  companion object {
    val centered = NoriaParagraphStyle(TextAlign.Center)
  }
}
