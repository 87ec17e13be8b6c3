/*
 * Stand-in for the host's HTML views (noria.ui.components.awt): a piece of HTML drawn as styled
 * text on Compose (paragraphs, preformatted and code text, bold, italic, struck, links); a click on
 * a link hands it to the view's handler. The style sheet is not applied: plain colours.
 */
package noria.ui.components.awt

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import fleet.compose.theme.components.toldToSink
import noria.LocalNoriaContext
import noria.LocalShownTexts
import noria.ui.events.HandlerScope

/** A link of an HTML view: where it points, and its text. */
data class Hyperlink(val href: String, val text: String)

/** Draws [text] (HTML); a click on a link runs [openUrl] with it. */
@Composable
fun html(text: String, modifier: Modifier = Modifier, documentationStyleSheet: String? = null, openUrl: HandlerScope.(Hyperlink) -> Unit) {
  val context = LocalNoriaContext.current
  val shown = htmlToAnnotatedString(text) { link -> HandlerScope(context.actionContext).openUrl(link) }
  noria.tellShown(shown.text)
  BasicText(shown, modifier.toldToSink(shown.text), style = TextStyle(color = Color(0xFF1E1E1E), fontSize = 13.sp))
}

@Composable
fun Html(text: String, styleSheet: String?, onHyperlinkUpdate: (HandlerScope, Hyperlink) -> Unit) =
  html(text, Modifier, styleSheet, onHyperlinkUpdate)

private val blockTags = setOf("p", "div", "pre", "br", "hr", "li", "ul", "ol", "h1", "h2", "h3", "h4", "h5", "h6", "section", "blockquote", "table", "tr")
private val entities = mapOf("&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&apos;" to "'", "&nbsp;" to " ", "&amp;" to "&")

/** The text of [html] with its styles; [onLink] runs for a clicked link. */
internal fun htmlToAnnotatedString(html: String, onLink: (Hyperlink) -> Unit): AnnotatedString {
  val builder = AnnotatedString.Builder()
  val open = ArrayList<Pair<String, Int>>()
  var link: Pair<String, Int>? = null
  var pre = 0
  fun newLine() {
    val text = builder.toAnnotatedString().text
    if (text.isNotEmpty() && !text.endsWith("\n")) builder.append("\n")
  }
  for (token in Regex("<[^>]*>|[^<]+").findAll(html).map { it.value }) {
    if (!token.startsWith("<")) {
      var text = entities.entries.fold(token) { t, (entity, char) -> t.replace(entity, char) }
      if (pre == 0) {
        text = text.replace(Regex("\\s+"), " ")
        if (builder.toAnnotatedString().text.let { it.isEmpty() || it.endsWith("\n") || it.endsWith(" ") }) text = text.trimStart()
      }
      builder.append(text)
      continue
    }
    val closing = token.startsWith("</")
    val name = Regex("</?\\s*([A-Za-z0-9]+)").find(token)?.groupValues?.get(1)?.lowercase() ?: continue
    if (name in blockTags) newLine()
    if (name == "pre") pre += if (closing) -1 else 1
    if (!closing && name == "a") link = Regex("href\\s*=\\s*[\"']?([^\"' >]*)").find(token)?.groupValues?.get(1).orEmpty() to builder.length
    else if (closing && name == "a") link?.let { (href, start) ->
      val label = builder.toAnnotatedString().text.substring(start)
      builder.addLink(LinkAnnotation.Clickable(href, TextLinkStyles(SpanStyle(color = Color(0xFF2F65CA), textDecoration = TextDecoration.Underline))) {
        onLink(Hyperlink(href, label))
      }, start, builder.length)
      link = null
    }
    else if (!closing && (name in setOf("b", "strong", "i", "em", "s", "code", "pre") || name.matches(Regex("h[1-6]")))) open += name to builder.length
    else if (closing) open.indexOfLast { it.first == name }.takeIf { it >= 0 }?.let { i ->
      val (_, start) = open.removeAt(i)
      val style = when (name) {
        "b", "strong", "h1", "h2", "h3", "h4", "h5", "h6" -> SpanStyle(fontWeight = FontWeight.Bold)
        "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
        "s" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
        else -> SpanStyle(fontFamily = FontFamily.Monospace)
      }
      builder.addStyle(style, start, builder.length)
    }
  }
  val text = builder.toAnnotatedString()
  return text.subSequence(0, text.text.trimEnd().length)
}

/** Draws [text] (HTML) with [styleSheet]; a click on a link hands it to [onLinkClick]. */
@Composable
fun noria.NoriaContext.html(text: String, styleSheet: String?, onLinkClick: (HandlerScope, Hyperlink) -> Unit) =
  html(text, Modifier, styleSheet) { link -> onLinkClick(this, link) }
