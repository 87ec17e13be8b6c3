/*
 * Runs a combined goto search that streams recent files, symbols from the open editor's document,
 * matching files and workspace symbols as successively larger results, and renders each result as
 * a previewable list. The companion factory binds a provider to the editor found in the action
 * context. `search` emits up to three results per query, `resultContent` turns the latest one into
 * list items through `resultList` and maps the chosen item to a view location, and
 * `asPlacesCollection` joins the same result lists into a places collection. Text after the first
 * colon in the query is parsed as a line number that travels in every result and becomes the caret
 * position on navigation.
 */
package fleet.frontend.code.symbols

import androidx.compose.runtime.Composable
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.common.document.EditorEntity
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.collectPlaces
import fleet.frontend.actions.getEditorEntity
import fleet.frontend.navigation.NavigationCaretPosition
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.toFileViewLocation
import fleet.frontend.ui.gotoPanel.BaseProviderIDs
import fleet.frontend.ui.gotoPanel.GotoFileItem
import fleet.frontend.ui.gotoPanel.GotoListHeader
import fleet.frontend.ui.gotoPanel.GotoListSeparator
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.GotoProviderPlaces
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import fleet.frontend.ui.gotoPanel.InnerListWithPreview
import fleet.frontend.ui.gotoPanel.fileListCell
import fleet.frontend.ui.gotoPanel.findFiles
import fleet.frontend.ui.gotoPanel.location
import fleet.frontend.ui.gotoPanel.recentFiles
import fleet.frontend.ui.gotoPanel.visible
import fleet.navigation.common.api.ViewLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import noria.NoriaContext
import noria.OptOutFromScopes
import noria.StateCell
import noria.model.ActionContext
import noria.model.FleetActionIds
import noria.model.Trigger
import noria.ui.components.FocusTargetScope
import noria.ui.components.list.ListActions
import noria.ui.components.list.ListModel
import noria.ui.core.boundary

/**
 * The editor may be null, in which case `search` yields no document symbols and only recent files,
 * found files and workspace symbols appear.
 */
class GotoEverywhereProvider(val editor: EditorEntity?) : GotoProvider<GotoEverywhereResult> {


    companion object : GotoProviderFactory<GotoEverywhereResult> {

        override val name: String
            get() = "Goto"

        override val plaqueText: String?
            get() = null

        override val childScopes: List<GotoProviderFactory.ID>
            get() = listOf(BaseProviderIDs.gotoFile, BaseProviderIDs.gotoSymbol, BaseProviderIDs.gotoFileSymbol)

        override val reuseQueryFromOtherProviders: Boolean
            get() = true

        override val NoriaContext.placeholderText: String
            get() = "Search files, classes, functions, and symbols"

        override val trigger: Trigger
            get() = FleetActionIds.ShowGotoPanel.id

        @Composable
        override fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<GotoEverywhereResult> {
            // `getEditorEntity` returns a nullable editor here, so a panel opened without an
            // editor still gets a working provider.
            return GotoEverywhereProvider(getEditorEntity(actionContext))
        }
    }


    @OptOutFromScopes
    @Composable
    override fun FocusTargetScope.resultContent(
        result: GotoEverywhereResult,
        options: Map<GotoProviderSearchOption, StateCell<Boolean>>,
        onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit
    ) {
        boundary {
            // With no recent files, no document symbols and an empty query, nothing is rendered at
            // all, not even the no-results hint below.
            if (result.recentFiles.isEmpty() && result.query.isEmpty() && result.documentSymbols.isEmpty()) return@boundary
            val list = resultList(result)

            if (list.isEmpty()) {
                NoResultsHint()
            }
            else {
                // With an empty query and two leading file entries, the second one is preselected
                val singleDocumentId =
                    if (result.query.isEmpty() && list.size >= 2 && list.take(2).all { item ->
                            item is GotoFileItem.FileItem || item is GotoFileItem.Document
                        }) {
                        val first = list.firstOrNull() as? GotoFileItem
                        // The preselection only applies when the first entry is visible; `list[1]`
                        // is one of the two file kinds, as checked by the `take(2)` test above.
                        if (first != null && first.visible()) {
                            (list[1] as GotoFileItem).id
                        } else null
                    }
                    else null

                // The third argument returns false for separators and headers. The key lambda
                // gives every separator the same key, gives every header the same key, and gives
                // all other items `Unit`.
                InnerListWithPreview(result.query, list, { item ->
                    item !is GotoFileItem.Separator && item !is GotoFileItem.Header
                }, renderItem = { item, opts ->
                    when (item) {
                        is GotoFileItem.FileItem   -> fileListCell(item, opts, result.matcher)
                        is GotoFileItem.Document   -> fileListCell(item, opts, result.matcher)
                        is SymbolItem              -> symbolListCell(item, opts, result.matcher)
                        is GotoFileItem.Separator  -> GotoListSeparator()
                        is GotoFileItem.Header     -> GotoListHeader(item.title)
                    }
                }, getListItemKey = { item ->
                    when (item) {
                        is GotoFileItem.Separator -> "separator"
                        is GotoFileItem.Header    -> "header"
                        else                      -> Unit
                    }
                }, getItemId = { item ->
                    (item as? GotoFileItem)?.id
                }, singleDocumentId = singleDocumentId, onRenderLastItem = { listModel, listActions ->
                    onRenderLastItem(listModel, listActions)
                }) { item ->
                    val line = result.line
                    // The typed line is reduced by one before it becomes a caret position, so
                    // `Main:10` places the caret at `LineColumn(9)`.
                    val scrollAndCaretPosition = line?.let { listOf(NavigationCaretPosition.LineColumn(it.toLong() - 1)) }
                    val initialViewLocation = when (item) {
                        is GotoFileItem.FileItem   -> item.location()
                        is GotoFileItem.Document   -> item.location()
                        is SymbolItem              -> item.location
                        else                       -> Location.Unknown
                    }.toFileViewLocation()
                    // When the item's location cannot be converted to a file view location, the
                    // lambda yields null and no view location is produced for that item.
                    initialViewLocation?.let { viewLocation ->
                        when (scrollAndCaretPosition) {
                            null -> ViewLocation(fileViewId, viewLocation)
                            else -> ViewLocation(fileViewId, viewLocation.copy(caretPositions = scrollAndCaretPosition))
                        }
                    }
                }
            }
        }
    }

    override val showTogglePreview: Boolean
        get() = true

    override suspend fun search(
        queryText: String,
        options: Map<GotoProviderSearchOption, Boolean>,
        limit: Int
    ): Flow<GotoEverywhereResult> {
        return flow {
            // The files and symbols come from the host's panel and the backend's symbol search;
            // `name:line` searches for name and leads to that line.
            val name = queryText.substringBefore(':')
            // `substringAfter` returns "" when there is no colon, so `Foo` gives a null line,
            // `Foo:12` gives 12, and `Foo:1:2` or `Foo:x` give null because the remainder is not
            // an integer.
            val line = queryText.substringAfter(':', "").toIntOrNull()
            val matcher = GotoMatcher(name)
            // A negative matching degree means no match, so only recent files whose names the
            // matcher accepts are kept.
            val fileList = recentFiles().filter { matcher.matchingDegree(it.fileName) >= 0 }

            // The first emission carries only the filtered recent files, so the panel can show
            // something before any symbol lookup finishes.
            emit(GotoEverywhereResult(queryText, limit, fileList, emptyList(), emptyList(), emptyList(), line))

            // Only symbols whose location is a `LocationInFile` pointing at the editor's document
            // survive. Symbols with other location kinds are dropped.
            val documentSymbols = editor?.let { editor ->
                getWorkspaceSymbols(name, false, false, limit).filter { (it.location as? LocationInFile)?.file == editor.document.file }
            }.orEmpty()
            // A second result is emitted only when the current document actually has matching
            // symbols.
            if (documentSymbols.isNotEmpty()) {
                emit(GotoEverywhereResult(queryText, limit, fileList, emptyList(), emptyList(), documentSymbols, line))
            }
            // With an empty query the flow ends after recent files and document symbols, and no
            // file or workspace search is run.
            if (queryText.isNotEmpty()) {
                // Symbols already listed for the current document are removed, so a symbol does
                // not appear in both sections.
                val workspaceSymbols = getWorkspaceSymbols(name, true, false, limit).filter { it !in documentSymbols }
                emit(GotoEverywhereResult(queryText, limit, fileList, findFiles(matcher, limit), workspaceSymbols, documentSymbols, line))
            }
        }
    }

    /**
     * A query made only of whitespace counts as blank and disables export, the same as an empty
     * query.
     */
    override fun canExportResults(queryText: String): GotoProvider.ExportType =
        if (queryText.isNotBlank()) GotoProvider.ExportType.YES else GotoProvider.ExportType.DISABLED

    override suspend fun asPlacesCollection(result: GotoEverywhereResult): GotoProviderPlaces {
        // The places keep the section order recent files, document symbols, found files, workspace
        // symbols, whichever sections the latest result filled.
        val items = result.recentFiles+result.documentSymbols+result.foundFiles+result.workspaceSymbols
        // The title embeds the raw query, including any `:line` suffix.
        val placeCollection = collectPlaces("Everything matching '${result.query}'", flowOf(*items.toTypedArray()), placesFactory = ::everywherePlaces)
        return GotoProviderPlaces(placeCollection, true)
    }

}
