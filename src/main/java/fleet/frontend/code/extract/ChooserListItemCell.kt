package fleet.frontend.code.extract

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ItemCellColors

import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.defaultListCell

internal object ChooserListItemCell : @Composable (NoriaContext, String, ListItemOpts) -> Unit {
  @Composable override fun invoke(context: NoriaContext, item: String, opts: ListItemOpts) {
    RTenterScope(context, 621);
    val colors = RTclosure(arrayOf<Any?>(), fleet.frontend.code.extract.ChooserItemCellColors) as (NoriaContext, ListItemOpts) -> ItemCellColors;
    context.defaultListCell(opts, colors, content = RTclosure(arrayOf<Any?>(item), ChooserItemCellContent(item)) as @Composable (RowScope, ItemCellColors) -> Unit);
    RTexitScope(context);
  }
}
