/* Stand-in for the host's themed text components (fleet.compose.theme.components), drawn with Compose's BasicText. */
package fleet.compose.theme.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import androidx.compose.ui.unit.dp

@Composable
fun UiText(text: String, color: Color, style: TextStyleKey, paragraphStyle: NoriaParagraphStyle) {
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

/** How a list row is drawn. */
interface ItemOpts {
  val isSelected: Boolean
}

/** The colours of a list row: its background, its text and its secondary text. */
class ItemCellColors(val background: androidx.compose.ui.graphics.Color, val text: androidx.compose.ui.graphics.Color, val secondaryText: androidx.compose.ui.graphics.Color)

fun itemCellColors(opts: ItemOpts): ItemCellColors = ItemCellColors(
  getTheme()[if (opts.isSelected) ThemeKeys.listItemBackgroundSelected else ThemeKeys.popupBackground],
  getTheme()[ThemeKeys.textPrimary],
  getTheme()[ThemeKeys.textDisabled],
)

/** Where a text too long for its room is cut. */
enum class Trim { End, Middle }

/** A one-line text; where it is too long, it is cut at [trim] with an ellipsis. */
@Composable
fun UiText(text: String, color: androidx.compose.ui.graphics.Color, styleKey: TextStyleKey, trim: Trim = Trim.End) {
  BasicText(text, style = TextStyle(color = color, fontSize = styleKey.fontSize, fontWeight = styleKey.fontWeight), maxLines = 1,
            overflow = if (trim == Trim.Middle) androidx.compose.ui.text.style.TextOverflow.MiddleEllipsis else androidx.compose.ui.text.style.TextOverflow.Ellipsis)
}

/** The width of a border. */
class Thickness(val width: androidx.compose.ui.unit.Dp) {
  companion object {
    val regular: Thickness = Thickness(1.dp)
  }
}
