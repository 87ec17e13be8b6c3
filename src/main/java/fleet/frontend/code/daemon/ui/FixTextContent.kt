/*
 * Renders a fix name either as HTML, styled with the documentation style sheet, or as plain text
 * in the item's text color.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import noria.NoriaContext
import noria.ui.components.awt.html

internal class FixTextContent(private val text: String, private val colors: ItemCellColors) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
    // Only an exact, case-sensitive <html>...</html> wrapper selects HTML; "<HTML>x</HTML>" or a
    // name with leading spaces falls back to plain text.
    if (text.startsWith("<html>") && text.endsWith("</html>")) {
      val styleSheet = context.documentationStyleSheet()
      context.html(text, styleSheet = styleSheet, onLinkClick = FixLinkClickHandler(text))
    }
    else {
      context.UiText(text, color = colors.text)
    }
  }
}
