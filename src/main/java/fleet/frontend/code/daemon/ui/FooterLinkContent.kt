/*
 * Renders a link with the given text in 11 sp type, coloured by the theme's popup footer text key,
 * keeping the decoration of the default text style.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import fleet.compose.theme.theme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import noria.NoriaContext
import noria.ui.components.Link
import noria.ui.components.StyleScope
import noria.ui.components.domSp

private val FooterLinkStyle = StyleScope {
  // Left null here, while the foreground colour is passed separately at the call.
  foregroundColor = null
  fontSize = domSp(11f)
  textDecoration = theme[TextStyleKeys.default].textDecoration
}

internal class FooterLinkContent(private val text: String): @Composable (BoxScope) -> Unit {
  @Composable override fun invoke(boxScope: BoxScope) {
    // The cast assumes the BoxScope handed in is also a NoriaContext; any other scope throws
    // ClassCastException.
    val cx = boxScope as NoriaContext
    val foreground = cx.theme[ThemeKeys.popupFooterText]
    with(cx) {
      Link(text, TextStyleKeys.default, foreground=foreground, style = FooterLinkStyle)
    }
  }
}
