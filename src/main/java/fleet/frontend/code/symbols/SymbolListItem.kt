/*
 * Builds the list-row renderer for symbol items: the returned lambda draws each item's cell using
 * the given matcher, enclosed by entering and exiting a runtime scope.
 */
package fleet.frontend.code.symbols

import androidx.compose.runtime.Composable
import fleet.frontend.ui.gotoPanel.GotoMatcher
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.list.ListItemOpts

internal fun SymbolListItem(matcher: GotoMatcher): @Composable (NoriaContext, SymbolItem, ListItemOpts) -> Unit = { context, item, opts ->
  RTenterScope(context, 783)
  context.symbolListCell(item, opts, matcher)
  RTexitScope(context)
}
