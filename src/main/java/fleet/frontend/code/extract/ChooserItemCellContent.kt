/*
 * Draws a plain string chooser entry as one UiText in the text colour of the cell colours it
 * receives. ChooserListItemCell creates one per item as the cell content.
 */
package fleet.frontend.code.extract

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class ChooserItemCellContent(private val item: String) : @Composable (RowScope, ItemCellColors) -> Unit {
  @Composable override fun invoke(row: RowScope, colors: ItemCellColors) {
    val context = row as NoriaContext;
    RTenterScope(context, 620);
    context.UiText(item, colors.text);
    RTexitScope(context);
  }
}
