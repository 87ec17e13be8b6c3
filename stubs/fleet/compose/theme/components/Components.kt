/* Stand-in for the host's themed components (fleet.compose.theme.components): text, icons as placeholder shapes, border widths. */
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.TextStyleKey
import fleet.frontend.icons.IconKey
import noria.LocalShownTexts

object Thickness {
  val regular = 1.dp
}

@Composable
fun UiText(text: String, color: Color, style: TextStyleKey) {
  LocalShownTexts.current?.add(text)
  BasicText(text, style = TextStyle(color = color, fontSize = style.size))
}

/** A placeholder shape in the colour that [preferences] give for "icon". */
@Composable
fun Icon(key: IconKey, size: DpSize = DpSize(16.dp, 16.dp), modifier: Modifier = Modifier, preferences: Map<String, Color>? = null) {
  Box(modifier.size(size).background(preferences?.get("icon") ?: Color.DarkGray, CircleShape))
}
