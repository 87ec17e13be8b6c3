/* Stand-in for the host's themed components (fleet.compose.theme.components): text, list-cell colours, highlighted cell text, border thickness. */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.text.NoriaParagraphStyle
import noria.NoriaContext

@Composable
fun NoriaContext.UiText(text: String, color: Color = Color.Black, style: NoriaParagraphStyle? = null, modifier: Modifier = Modifier) {
  val textStyle = TextStyle(color = color, fontSize = 13.sp)
  if (style != null) BasicText(text, modifier.fillMaxWidth(), textStyle.copy(textAlign = style.textAlign))
  else BasicText(text, modifier, textStyle)
}

/** How an item of a list or menu is drawn. */
interface ItemOpts {
  fun isCursor(): Boolean
}

class ItemCellColors(val background: Color, val text: Color, val highlightedText: Color)

fun NoriaContext.itemCellColors(opts: ItemOpts): ItemCellColors =
  if (opts.isCursor()) ItemCellColors(Color(0xFF2F65CA), Color.White, Color(0xFFFFE08A))
  else ItemCellColors(Color.Transparent, Color.Black, Color(0xFF2F65CA))

/** The text of a cell with the chars [from, to) emphasized. */
@Composable
fun NoriaContext.cellTextWithHighlighter(text: String, from: Int, to: Int, colors: ItemCellColors) {
  val start = from.coerceIn(0, text.length)
  val end = to.coerceIn(start, text.length)
  BasicText(buildAnnotatedString {
    append(text.substring(0, start))
    withStyle(SpanStyle(color = colors.highlightedText, fontWeight = FontWeight.Bold)) { append(text.substring(start, end)) }
    append(text.substring(end))
  }, style = TextStyle(color = colors.text, fontSize = 13.sp))
}

object Thickness {
  val regular = 1.dp
}
