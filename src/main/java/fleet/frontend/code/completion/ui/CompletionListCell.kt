/*
 * Builds a completion list cell: an icon slot, a fixed gap, then a weighted text row drawn by
 * CompletionItemRow. The icon slot shows the resolved icon if icon() returns one. Otherwise it
 * shows a rounded colour swatch when the protocol icon is a colour that Color.css parses, and
 * failing both, a blank 16 dp gap. The text row takes the remaining width and carries a tooltip
 * with the full text. completionListItemCell adapts the class into the RowScope-receiver lambda
 * form.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.api.codeinsight.ProtocolIcon
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.graphics.contrast
import fleet.compose.theme.graphics.css
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.icons.icon

class CompletionListCell(private val item: AdjustedCompletionItem, private val listCellHeight: Dp) : @Composable (RowScope, ItemCellColors) -> Unit {
  @Composable override fun invoke(defaultListCell: RowScope, colors: ItemCellColors) {
    val iconContainer = icon(item.item.icon)

    // The cast throws for any non-colour icon and parsing may throw on bad text; both cases yield
    // null, so no swatch is drawn.
    val iconTint = try {
      Color.css((item.item.icon as ProtocolIcon.Color).color)
    }
    catch (t: Throwable) {
      null
    }

    if (iconContainer != null) {
      Icon(iconContainer)
    }
    else if (iconTint != null) {
      // The size is 4 dp under the row height and the fill sits inside 4 dp padding: a 24 dp row
      // gives a 20 dp box with a 12 dp swatch.
      Spacer(Modifier.size(listCellHeight - 4.dp, listCellHeight - 4.dp).padding(4.dp).surface(
        fill = iconTint,
        // Outline the swatch only when it contrasts poorly with the cell background
        strokeThickness = if (iconTint.contrast(colors.fill) >= 2.0) 0.dp else Thickness.regular.width,
        strokeColor = theme[ThemeKeys.separatorDefault],
        shape = RoundedCornerShape(2.dp)
      ))
    }
    else {
      Spacer(Modifier.width(16.dp))
    }

    // This gap follows whichever icon branch ran, so the text starts after the slot plus 4 dp.
    Spacer(Modifier.width(4.dp))

    val presentationText = item.item.presentationText
    val tailText = item.item.tailText
    val rightText = item.item.typeText

    Row(
      modifier = with(defaultListCell) {
        Modifier
          .tooltip(buildString {
            append(presentationText)
            if (tailText != null) append(tailText)
            if (rightText != null) {
              append(" ")
              append(rightText)
            }
          })
          .weight(1f)
      },
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      content = { CompletionItemRow(item, colors, presentationText, tailText, rightText)(this) }
    )
  }
}

/** The cell of [item] in a row [listCellHeight] high. */
internal fun completionListItemCell(item: AdjustedCompletionItem, listCellHeight: Dp): @Composable RowScope.(ItemCellColors) -> Unit =
  { colors -> CompletionListCell(item, listCellHeight)(this, colors) }
