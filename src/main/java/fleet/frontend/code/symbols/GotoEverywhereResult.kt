package fleet.frontend.code.symbols

import fleet.frontend.ui.gotoPanel.GotoFileItem
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.fileAddress
import fleet.frontend.ui.gotoPanel.location
import fleet.protocol.code.navigation.Place

/**
 * What the Go To panel found for [query]: recent files, files of the workspace, top-level symbols
 * of the workspace and symbols of the current document; [line] is the line that `name:line` asked for.
 */
data class GotoEverywhereResult(
  val query: String,
  val limit: Int,
  val recentFiles: List<GotoFileItem>,
  val foundFiles: List<GotoFileItem.FileItem>,
  val workspaceSymbols: List<SymbolItem>,
  val documentSymbols: List<SymbolItem>,
  val line: Int?,
) {
  val matcher: GotoMatcher get() = GotoMatcher(query.substringBefore(':'))
}

/** A file or a symbol of the panel as a place of an exported collection. */
internal fun everywherePlaces(item: Any): Place? = when (item) {
  is SymbolItem -> symbolPlaces(item)
  is GotoFileItem -> item.fileAddress()?.let { Place(item.location(), it.path.substringAfterLast('/')) }
  else -> null
}
