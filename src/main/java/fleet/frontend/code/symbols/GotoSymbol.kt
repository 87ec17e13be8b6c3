/*
 * Collects symbols from every FindSymbolApi service and shows them in the goto panel.
 * getWorkspaceSymbolsFlow turns each service's stream of deltas into a growing snapshot and
 * combines the latest snapshot of all services into one flat list. getWorkspaceSymbols waits for
 * the final list. symbolList picks between a smart-mode hint, an empty-state label and a
 * previewable list whose rows come from symbolListCell. gotoSymbol registers the providers and the
 * action that opens the symbol panel.
 */
package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.smartMode.canSmartModeBeTurnedOn
import fleet.common.smartMode.smartModeState
import fleet.common.topology.all
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Trim
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.actions.SUPERVISOR_TAG
import fleet.frontend.actions.actions
import fleet.frontend.icons.IconKeys.FileTypes
import fleet.frontend.icons.icon
import fleet.frontend.ui.gotoPanel.BaseProviderIDs
import fleet.frontend.ui.gotoPanel.GotoMatcher
import fleet.frontend.ui.gotoPanel.InnerListWithPreview
import fleet.frontend.ui.gotoPanel.gotoPanelHintLabel
import fleet.frontend.ui.gotoPanel.gotoPanelListCell
import fleet.frontend.ui.gotoPanel.gotoPanelSmartModeHint
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.frontend.ui.gotoPanel.showGotoProviderAction
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.util.async.chunkedByTimeout
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.scan
import noria.NoriaContext
import noria.OptOutFromScopes
import noria.model.FleetActionIds
import noria.ui.components.FocusTargetScope
import noria.ui.components.list.ListActions
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListModel

/**
 * True when the service returned more items than will be displayed; for example, 51 found with
 * limit 50 gives true.
 */
private val GotoSymbolResult.hasMore: Boolean
  get() = found.size > limit

private val logger: KLogger by lazy { logger<GotoSymbolResult>() }

@Composable
@OptOutFromScopes
internal fun FocusTargetScope.symbolList(result: GotoSymbolResult, onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit) {
  // A blank query renders nothing at all, not even the hint or the empty label.
  if (result.query.isBlank()) return
  Column(Modifier.fillMaxWidth()) {
    val smartModeState = smartModeState()
    // While smart mode can still be turned on, only the hint is shown and any results are ignored.
    if (canSmartModeBeTurnedOn(smartModeState)) {
      gotoPanelSmartModeHint(smartModeState, "to search symbols")
    } else {
      // Only the first limit items are listed; hasMore tells onDetails whether more exist beyond
      // them.
      val found = result.found.take(result.limit)
      val matcher = result.matcher
      if (found.isEmpty()) {
        gotoPanelHintLabel("No workspace symbols found")
      } else {
        InnerListWithPreview(result.query,
                             found,
                             { symbol, _ -> symbol },
                             { symbol, opts ->
                               symbolListCell(symbol, opts, matcher)
                             },
                             onDetails = { model, actions ->
                               if (result.hasMore) onRenderLastItem(model, actions)
                             },
                             onPreviewRequested = { symbol, _ -> gotoPanelPreviewAction(symbol, listOf(result)) })
      }
    }
  }
}

/**
 * The action opens the panel with both the goto-everywhere and symbol providers.
 */
private val showGotoSymbolPanelAction = showGotoProviderAction(actionId = FleetActionIds.ShowGotoSymbolPanel.id,
                                                               "Go to Symbol…",
                                                               providerIds = listOf(BaseProviderIDs.gotoEverywhere,
                                                                                    BaseProviderIDs.gotoSymbol),
                                                               tags = listOf(SUPERVISOR_TAG))

/**
 * Returns the last combined snapshot, produced once every service flow has finished; an empty flow
 * makes last() throw, and that becomes an empty list.
 */
internal suspend fun getWorkspaceSymbols(query: String,
                                         primeSymbolsOnly: Boolean,
                                         includeNonProjectSymbols: Boolean,
                                         limit: Int): List<SymbolItem> {
  return try {
    getWorkspaceSymbolsFlow(query, primeSymbolsOnly, includeNonProjectSymbols, limit).last()
  }
  catch (e: NoSuchElementException) {
    emptyList()
  }
}

internal fun getWorkspaceSymbolsFlow(query: String,
                                    primeSymbolsOnly: Boolean,
                                    includeNonProjectSymbols: Boolean,
                                    limit: Int
): Flow<List<SymbolItem>> {
  return flow {
    // Builds one flow per FindSymbolApi service, each with its own SnapshotBuilder created by scan
    // when collected.
    val apisWithFlows = all(FindSymbolApi).map { service ->
      // deltas arriving within 150 ms are applied together
      service.api.findSymbols(query, primeSymbolsOnly, includeNonProjectSymbols, limit)
        .chunkedByTimeout(150)
        .map { chunk -> chunk.flatten() }
        .scan(SnapshotBuilder()) { builder, delta ->
          builder.apply { absorbDeltas(delta) }
        }.map {
          // toList copies the builder's current values, so an emitted list keeps its contents
          // while later deltas change the builder.
          it.items.values.toList()
        }.catch {
          // A failing service is logged and its flow ends, while combine keeps that service's last
          // snapshot, so results from the other services still arrive.
          logger.warn { "Issue with flow in workspace service, symbols may be incomplete $service ${it}" }
        }.onStart {
          // combine emits nothing until every flow has a value, so this immediate empty list keeps
          // a slow service from holding back the others.
          emit(emptyList())
        }
    }
    // With no services, one empty list is emitted so collectors and last() still get a value.
    if (apisWithFlows.isEmpty()) {
      emit(emptyList())
    }
    else {
      // Each emission concatenates the latest snapshot of every service in service order.
      emitAll(combine(apisWithFlows) { snapshots -> snapshots.toList().flatten() })
    }
  }
}

@Composable
fun NoriaContext.symbolListCell(symbolItem: SymbolItem,
                                opts: ListItemOpts,
                                matcher: GotoMatcher) {
  gotoPanelListCell(opts) { colors ->
    Icon(icon(symbolItem.icon) ?: FileTypes.text)
    Spacer(Modifier.width(4.dp))
    val presentableText = symbolItem.presentableText
    // text around the symbol name is rendered separately from the highlighted name
    val presentableTextSubstrings = presentableText?.split(symbolItem.name, limit = 2)
    val prefix = presentableTextSubstrings?.get(0)
    val postfix = presentableTextSubstrings?.getOrNull(1)
    if (!prefix.isNullOrEmpty()) {
      UiText(prefix)
    }
    // The name is always drawn, highlighted where the matcher hits, whether or not presentableText
    // exists.
    UiText(buildStringWithMatcher(symbolItem.name, matcher.toMatcher(), highlightColor = colors.text),
           style = TextStyleKeys.default,
           trim = Trim.Middle)
    if (!postfix.isNullOrEmpty()) {
      UiText(postfix)
    }
    val dimmed = colors.secondaryText
    if(symbolItem.containerName != null) {
      // Strips the file name from the container path and drops trailing separators; for example,
      // "src/app/Main.kt" with fileName "Main.kt" becomes "src/app".
      val trimmedPostfix = (symbolItem.containerName.removeSuffix(symbolItem.fileName ?: "")).trimEnd('/', '\\')
      UiText(text = " "+trimmedPostfix, color = dimmed, style = TextStyleKeys.default, trim = Trim.Middle, modifier = Modifier.weight(1f))
    }
    else {
      // Fills the free width so the file name stays at the right edge, the same as the weighted
      // container text does.
      Spacer(Modifier.weight(1f))
    }
    Spacer(Modifier.width(4.dp))
    if(symbolItem.fileName != null) {
      UiText(symbolItem.fileName, color = dimmed)
    }
  }
}

/**
 * Registers the goto-everywhere and symbol providers under their IDs, together with the actions
 * that open their panels.
 */
fun ContributionScope.gotoSymbol() {
  gotoProviderFactory(BaseProviderIDs.gotoEverywhere, GotoEverywhereProvider)
  gotoProviderFactory(BaseProviderIDs.gotoSymbol, SymbolsGotoProvider)
  actions(showGotoEverywherePanelAction, showGotoSymbolPanelAction)
}
