/* Stand-in for the host's theme keys (fleet.compose.theme.keys): each key holds its plain colour or text style. */
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

class ThemeKey(val name: String, val color: Color)

object ThemeKeys {
  val textTertiary = ThemeKey("text.tertiary", Color.Gray)
}

class TextStyleKey(val name: String, val style: TextStyle)

object TextStyleKeys {
  val default = TextStyleKey("default", TextStyle(fontSize = 13.sp))
}
