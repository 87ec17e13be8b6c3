/* Stand-in for the host's text decorations (fleet.compose.foundation.text). */
package fleet.compose.foundation.text

import androidx.compose.ui.graphics.Color

/** A line drawn under a text, in [color]. */
data class NoriaTextDecoration(val color: Color)

/** The fonts that the host loaded: the shell has Compose's default fonts alone. */
val LocalFontResources = androidx.compose.runtime.staticCompositionLocalOf<Any?> { null }

/** How the host rasterizes fonts: the shell draws them as Compose does. */
val LocalFontRasterizationSettings = androidx.compose.runtime.staticCompositionLocalOf<Any?> { null }
