/*
 * Supplies the Symbols goto panel. The companion factory creates the provider, search turns a
 * query into a flow of GotoSymbolResult, resultContent draws a result as a symbol list, and
 * asPlacesCollection exports a result. Blank queries return an empty result without searching and
 * cannot be exported. Smart mode state is declared as the provider's dependency.
 */
package fleet.frontend.code.symbols

import androidx.compose.runtime.Composable
import fleet.common.places.collectPlaces
import fleet.common.smartMode.smartModeState
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.GotoProviderPlaces
import fleet.frontend.ui.gotoPanel.GotoProviderSearchOption
import kotlinx.coroutines.flow.Flow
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

internal class SymbolsGotoProvider : GotoProvider<GotoSymbolResult> {

    override val showTogglePreview: Boolean get() = true

    override suspend fun search(queryText: String, options: Map<GotoProviderSearchOption, Boolean>, limit: Int): Flow<GotoSymbolResult> {
        // A blank query emits one empty result with no line and never calls symbolSearchFlow.
        return if (queryText.isBlank()) {
            flowOf(GotoSymbolResult(found = emptyList(), matcher = GotoMatcher(queryText), query = queryText, line = null, limit = limit))
        }
        else {
            // The flow builder delays symbolSearchFlow until the result is collected, then
            // re-emits each of its results through this collector.
            flow {
                symbolSearchFlow(queryText, options, limit).collect(this)
            }
        }
    }

    override val options: List<GotoProviderSearchOption> get() = listOf(GotoSymbolOptions.nonProject)

    @OptOutFromScopes
    @Composable
    override fun FocusTargetScope.resultContent(
        result: GotoSymbolResult,
        options: Map<GotoProviderSearchOption, StateCell<Boolean>>,
        onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit,
    ) {
        symbolList(result, onRenderLastItem)
    }

    /**
     * The export replays the items already found as a flow and always reports exportWasCutOff as
     * true, however many items there are.
     */
    override suspend fun asPlacesCollection(result: GotoSymbolResult): GotoProviderPlaces {
        return GotoProviderPlaces(
            collectedPlaces = collectPlaces(
                name = "Symbols matching '${result.query}'",
                data = flowOf(*result.found.toTypedArray()),
                placesFactory = ::symbolPlaces,
            ),
            exportWasCutOff = true
        )
    }

    override fun NoriaContext.dependencies(): Array<Any> {
        return arrayOf(smartModeState())
    }

    /**
     * This keeps the same blank-query rule as search, since a blank query has nothing to export.
     */
    override fun canExportResults(queryText: String): GotoProvider.ExportType {
        return if (queryText.isBlank()) GotoProvider.ExportType.NO else GotoProvider.ExportType.YES
    }

    companion object : GotoProviderFactory<GotoSymbolResult> {
        override val name: String get() = "Symbols"
        override val trigger: Trigger get() = FleetActionIds.ShowGotoSymbolPanel.id
        override val plaqueText: String? get() = null
        override val reuseQueryFromOtherProviders: Boolean get() = true

        override val NoriaContext.placeholderText: String get() = "Search symbols"

        /**
         * Each call returns a fresh provider and does not use actionContext.
         */
        @Composable
        override fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<GotoSymbolResult> {
            return SymbolsGotoProvider()
        }
    }
}
