/* Stand-in for the host's theme keys (fleet.compose.theme.keys): plain colours and text styles. */
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

class ThemeKey(val name: String, val color: Color)

class TextStyleKey(val name: String, val fontSize: TextUnit, val fontWeight: FontWeight)

object ThemeKeys {
  val textPrimary = ThemeKey("textPrimary", Color(0xFF1E1E1E))
  val textDisabled = ThemeKey("textDisabled", Color(0xFF9B9B9B))
  val parameterInfoMatchText = ThemeKey("parameterInfoMatchText", Color(0xFF1558D6))
  val popupBackground = ThemeKey("popupBackground", Color(0xFFF8F8F8))
  val popupFooterBackground = ThemeKey("popupFooterBackground", Color(0xFFEAEAEA))
  val popupFooterText = ThemeKey("popupFooterText", Color(0xFF505050))
  val listItemBackgroundSelected = ThemeKey("listItemBackgroundSelected", Color(0xFFD4E2FA))
  val separatorDefault = ThemeKey("separatorDefault", Color(0xFFD8D8D8))
  val border = ThemeKey("border", Color(0xFFC4C4C4))
}

object TextStyleKeys {
  val default = TextStyleKey("default", 13.sp, FontWeight.Normal)
  val medium = TextStyleKey("medium", 13.sp, FontWeight.Medium)
  val code = TextStyleKey("code", 13.sp, FontWeight.Normal)
}
