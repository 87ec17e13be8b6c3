/*
 * Renders one string entry of a chooser list through defaultListCell. ChooserItemCellColors
 * supplies the colours, and a ChooserItemCellContent built for the item supplies the text.
 */
package fleet.frontend.code.extract

import androidx.compose.runtime.Composable

import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.defaultListCell

internal object ChooserListItemCell : @Composable (NoriaContext, String, ListItemOpts) -> Unit {
  @Composable override fun invoke(context: NoriaContext, item: String, opts: ListItemOpts) {
    RTenterScope(context, 621);
    val colors = RTclosure(arrayOf<Any?>(), ChooserItemCellColors);
    // The item is listed as the content closure's captured value, while the colour closure
    // captures nothing.
    context.defaultListCell(opts, colors, content = RTclosure(arrayOf<Any?>(item), ChooserItemCellContent(item)));
    RTexitScope(context);
  }
}
