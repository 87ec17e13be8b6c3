/* Stand-in for the host's text decorations (fleet.compose.foundation.text). */
package fleet.compose.foundation.text

import androidx.compose.ui.graphics.Color

/** A line drawn under a text, in [color]. */
data class NoriaTextDecoration(val color: Color)
