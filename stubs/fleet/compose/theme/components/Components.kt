/* Stand-in for the host's themed text components (fleet.compose.theme.components), drawn with Compose's BasicText. */
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKey
import noria.LocalShownTexts
/** A text; what it shows is also written where the shell asks for the shown texts. */
@Composable
fun UiText(text: String, color: Color = getTheme()[ThemeKeys.textPrimary], style: TextStyleKey = TextStyleKeys.default,
           paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.multiline) {
  LocalShownTexts.current?.add(text)
  BasicText(text, style = TextStyle(color = color, fontSize = style.fontSize, fontWeight = style.fontWeight), softWrap = paragraphStyle.softWrap)
}

/** A text whose spans carry their own colours. */
@Composable
fun UiText(text: AnnotatedString, style: TextStyleKey, paragraphStyle: NoriaParagraphStyle) {
  BasicText(text, style = TextStyle(color = getTheme()[ThemeKeys.textPrimary], fontSize = style.fontSize, fontWeight = style.fontWeight), softWrap = paragraphStyle.softWrap)
}

class ThemedAnnotatedStringBuilder {
  internal val builder = AnnotatedString.Builder()

  /** Appends [text] in the style and colour. */
  fun text(text: String, style: TextStyleKey, contentColor: Color) {
    builder.withStyle(SpanStyle(color = contentColor, fontSize = style.fontSize, fontWeight = style.fontWeight)) { append(text) }
  }

  /** Lays the style and colour over the chars [startIndex, endIndex). */
  fun style(startIndex: Int, endIndex: Int, style: TextStyleKey, contentColor: Color) {
    builder.addStyle(SpanStyle(color = contentColor, fontSize = style.fontSize, fontWeight = style.fontWeight), startIndex, endIndex)
  }
}

fun buildThemedAnnotatedString(body: ThemedAnnotatedStringBuilder.() -> Unit): AnnotatedString =
  ThemedAnnotatedStringBuilder().apply(body).builder.toAnnotatedString()

object Thickness {
  val regular = 1.dp
}


/** A placeholder shape in the colour that [preferences] give for "icon". */
@Composable
fun Icon(key: IconKey, size: DpSize = DpSize(16.dp, 16.dp), modifier: Modifier = Modifier, preferences: Map<String, Color>? = null) {
  Box(modifier.size(size).background(preferences?.get("icon") ?: Color.DarkGray, CircleShape))
}
