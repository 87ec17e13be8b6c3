/* Stand-in for the host's theme keys (fleet.compose.theme.keys): each key has one plain colour or size. */
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

data class ThemeKey(val name: String, val color: Color)

object ThemeKeys {
  val renamePostlineBackground = ThemeKey("rename.postline.background", Color(0xFFEFF5FF))
  val renamePostlineBorder = ThemeKey("rename.postline.border", Color(0xFF9DB4D8))
  val renamePostlineDescriptionText = ThemeKey("rename.postline.description", Color(0xFF303030))
  val renamePostlineUsagesText = ThemeKey("rename.postline.usages", Color(0xFF707070))
}

data class TextStyleKey(val name: String, val size: TextUnit)

object TextStyleKeys {
  val small = TextStyleKey("small", 11.sp)
}
