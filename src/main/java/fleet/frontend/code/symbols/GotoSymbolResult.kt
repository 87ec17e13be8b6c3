package fleet.frontend.code.symbols

import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import fleet.navigation.common.api.ViewLocation
import kotlinx.coroutines.flow.Flow
import noria.ClosureContext

/** The symbols found for [query], sorted for [matcher]; [line] is the line that `name:line` asked for. */
data class GotoSymbolResult(
  val found: List<SymbolItem>,
  val matcher: GotoMatcher,
  val query: String,
  val line: Long?,
  val limit: Int,
)

object GotoSymbolOptions {
  val nonProject = GotoProviderSearchOption("Include non-project symbols")
}

/** Better matches of the symbol's name first. */
internal fun descendingMatchComparator(matcher: GotoMatcher): Comparator<SymbolItem> =
  compareByDescending { matcher.matchingDegree(it.name) }

/**
 * The symbols of every symbol service that match the query, as they arrive, sorted; a query
 * `name:line` searches for `name` and leads to that line.
 */
internal fun symbolSearchFlow(queryText: String, options: Map<GotoProviderSearchOption, Boolean>, limit: Int): Flow<GotoSymbolResult> {
  val name = queryText.substringBefore(':').trim()
  val line = queryText.substringAfter(':', "").trim().toLongOrNull()
  val symbols = getWorkspaceSymbolsFlow(name, false, options[GotoSymbolOptions.nonProject] == true, limit)
  return SortedSymbolFlow(symbols, GotoMatcher(name), queryText, line, limit)
}

/** Where choosing (or previewing) the symbol leads, by the first of the results that knows. */
internal suspend fun gotoPanelPreviewAction(symbol: SymbolItem, results: List<GotoSymbolResult>): ViewLocation<*>? =
  results.firstNotNullOfOrNull { SymbolLocationProvider(it).invoke(ClosureContext(), symbol) }
