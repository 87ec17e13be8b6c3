/*
 * Renders the text of one completion row inside a Compose row. It shows the presentation text with
 * the matcher's hits highlighted, then the optional tail text and right-hand type text in the
 * secondary colour. As a composable function object, it is built with strings the caller has
 * already taken from the item and then invoked with the enclosing RowScope.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Trim
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.theme
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.protocol.code.completion.CompletionItemTag
import noria.model.components.editor.editorScheme

class CompletionItemRow(private val item: AdjustedCompletionItem, private val colors: ItemCellColors,
                        private val presentationText: String, private val tailText: String?,
                        private val rightText: String?) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    // Only deprecated items get the editor scheme's deprecated attributes. Their decoration is
    // kept, but its text colour is replaced by the cell's, so it follows selection colouring.
    val deprecatedTextAttrs = if (item.item.tags.contains(CompletionItemTag.Deprecated)) {
      theme.textAttrs(editorScheme.deprecated)
    }
    else null

    UiText(
      buildStringWithMatcher(
        value = presentationText,
        matcher = item.matcher,
        textStyle = TextStyleKeys.code,
        textColor = colors.text,
        matchColor = theme[ThemeKeys.completionMatchText],
        matchBackgroundColor = theme[ThemeKeys.completionMatchBackground],
        decoration = deprecatedTextAttrs?.decoration?.copy(textColor = colors.text)
      ),
      textStyle = TextStyleKeys.code
    )

    // A null tail or right text emits no element, so the parent row's spacing adds no empty gap
    // for it.
    if (tailText != null) {
      UiText(tailText, color = colors.secondaryText, textStyle = TextStyleKeys.code)
    }

    if (rightText != null) {
      // Middle trimming keeps both ends of long type text visible when the row runs out of width.
      UiText(rightText, color = colors.secondaryText, textStyle = TextStyleKeys.code, trim = Trim.Middle)
    }
  }
}
