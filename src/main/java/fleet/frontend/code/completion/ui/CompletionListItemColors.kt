/*
 * Supplies the colours of a completion list row by calling itemCellColors with the row's list
 * options inside the given Noria context. The object itself is the value of the extension-function
 * property defaultListCellFunction.
 */
package fleet.frontend.code.completion.ui

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.itemCellColors
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

object CompletionListItemColors : (NoriaContext, ListItemOpts) -> ItemCellColors {
  override fun invoke(context: NoriaContext, opts: ListItemOpts): ItemCellColors =
    with(context) { itemCellColors(opts) }
}

/** The colours of a completion list row. */
internal val defaultListCellFunction: NoriaContext.(ListItemOpts) -> ItemCellColors = CompletionListItemColors
