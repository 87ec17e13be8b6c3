/*
 * Renders one snippet row in a list, with the snippet key in code style on the left and, when the
 * snippet has one, its description in secondary text colour on the right. defaultListCell derives
 * the item colours from the list options and passes them into the row content.
 */
package fleet.frontend.code.snippets

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Trim
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.keys.TextStyleKeys
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.defaultListCell

@Composable
fun NoriaContext.snippetListModelCell(item: SnippetWithPrefix, opts: ListItemOpts) {
  defaultListCell(
    opts,
    { itemCellColors(it) },
  ) { itemCellColors: ItemCellColors ->
    Row(
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Middle trimming keeps both the start and the end of a long key visible.
      UiText(
        text = item.snippet.key,
        color = itemCellColors.text,
        styleKey = TextStyleKeys.code,
        trim = Trim.Middle
      )
      // The weighted spacer takes all remaining width, so the description sits flush against the
      // right edge.
      Spacer(Modifier.weight(1f))
      item.snippet.description?.let { description ->
        UiText(
          text = description,
          color = itemCellColors.secondaryText,
          styleKey = TextStyleKeys.code,
        )
      }
    }
  }
}
