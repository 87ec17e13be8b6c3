/*
 * Stand-in for the host's themed Compose components (fleet.compose.theme.components): texts,
 * icons (a placeholder square), and texts with the matched parts of a name highlighted. A text
 * also tells its content to the LocalTextSink around it, from which the shell prints what it drew.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.icons.IconKey

/** The texts drawn in a part of the UI, in drawing order, with where each was laid out. */
class TextSink {
  class Piece(val text: String) {
    var left: Float = Float.NaN
    var right: Float = Float.NaN
    var top: Float = Float.NaN
  }

  val pieces: MutableList<Piece> = mutableListOf()

  fun add(text: String): Piece = Piece(text).also { pieces.add(it) }

  /** The texts line by line: texts that touch are joined, texts apart get a space between them. */
  fun lines(): List<String> {
    val lines = mutableListOf<StringBuilder>()
    var previous: Piece? = null
    for (piece in pieces) {
      val last = previous
      when {
        last == null || piece.top != last.top -> lines.add(StringBuilder(piece.text))
        piece.left - last.right >= 1f -> lines.last().append(' ').append(piece.text)
        else -> lines.last().append(piece.text)
      }
      previous = piece
    }
    return lines.map { it.toString().replace(Regex(" +"), " ").trim() }
  }
}

val LocalTextSink = compositionLocalOf<TextSink?> { null }

/** Tells [text] to the sink around, with where it is laid out. */
@Composable
fun Modifier.toldToSink(text: String): Modifier {
  val piece = LocalTextSink.current?.add(text) ?: return this
  return onGloballyPositioned { layout ->
    val at = layout.positionInRoot()
    piece.left = at.x
    piece.right = at.x + layout.size.width
    piece.top = at.y
  }
}

/** Where a text too long for its place is cut. */
enum class Trim { Start, Middle, End }

@Composable
fun UiText(
  text: String,
  color: Color? = null,
  style: TextStyleKey = TextStyleKeys.default,
  trim: Trim = Trim.End,
  modifier: Modifier = Modifier,
) = UiText(AnnotatedString(text), color, style, trim, modifier)

@Composable
fun UiText(
  text: AnnotatedString,
  color: Color? = null,
  style: TextStyleKey = TextStyleKeys.default,
  trim: Trim = Trim.End,
  modifier: Modifier = Modifier,
) {
  BasicText(text, modifier.toldToSink(text.text), style = style.style.copy(color = color ?: Color.Black), maxLines = 1,
            overflow = if (trim == Trim.End) TextOverflow.Ellipsis else TextOverflow.Clip)
}

@Composable
fun Icon(icon: IconKey, modifier: Modifier = Modifier) {
  Box(modifier.size(12.dp).background(icon.color))
}

/** Finds the parts of a name that a query matched. */
fun interface Matcher {
  fun matchingFragments(name: String): List<IntRange>
}

/** [text] with the parts that [matcher] matched in bold and [highlightColor]. */
fun buildStringWithMatcher(text: String, matcher: Matcher, highlightColor: Color): AnnotatedString = buildAnnotatedString {
  append(text)
  for (range in matcher.matchingFragments(text)) {
    addStyle(SpanStyle(color = highlightColor, fontWeight = FontWeight.Bold), range.first, range.last + 1)
  }
}
