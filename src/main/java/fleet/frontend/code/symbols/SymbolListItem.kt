package fleet.frontend.code.symbols

import fleet.frontend.ui.gotoPanel.GotoMatcher
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.list.ListItemOpts

internal class SymbolListItem(private val matcher: GotoMatcher) : (NoriaContext, SymbolItem, ListItemOpts) -> Unit {
  override fun invoke(context: NoriaContext, item: SymbolItem, opts: ListItemOpts) {
    RTenterScope(context, 783)
    symbolListCell(context, item, opts, matcher)
    RTexitScope(context)
  }

}
