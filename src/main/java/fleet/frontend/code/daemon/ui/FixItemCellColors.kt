/*
 * Adapts list item options to cell colors by casting them to ItemOpts, so any other ListItemOpts
 * throws ClassCastException.
 */
package fleet.frontend.code.daemon.ui

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.itemCellColors
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

private val FixItemCellColors: NoriaContext.(ListItemOpts) -> ItemCellColors = {
  itemCellColors(it as ItemOpts)
}
