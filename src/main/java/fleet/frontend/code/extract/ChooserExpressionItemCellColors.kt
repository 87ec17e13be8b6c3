/*
 * Gets the cell colours for one expression chooser entry from the context's itemCellColors for the
 * given list options, inside an RTenterScope/RTexitScope pair.
 */
package fleet.frontend.code.extract

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.itemCellColors

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.list.ListItemOpts

internal object ChooserExpressionItemCellColors : (NoriaContext, ListItemOpts) -> ItemCellColors {
  override fun invoke(context: NoriaContext, opts: ListItemOpts): ItemCellColors {
    RTenterScope(context, 624);
    val colors = context.itemCellColors(opts);
    RTexitScope(context);
    return colors;
  }
}
