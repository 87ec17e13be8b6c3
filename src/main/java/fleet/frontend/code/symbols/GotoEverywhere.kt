/*
 * Registers the "Go To…" action, which opens the panel with only the everywhere provider, and
 * turns a GotoEverywhereResult into the flat row list that panel shows. resultList emits sections
 * in a fixed order: recent files, then document symbols, then everything else under a "Found"
 * header. Rows are ranked highest matchingDegree first, and a separator appears only between two
 * non-empty sections.
 */
package fleet.frontend.code.symbols

import androidx.compose.runtime.Composable
import fleet.api.workspace.document.MediaType
import fleet.common.util.getFileOrDirectory
import fleet.frontend.FeatureFlags
import fleet.frontend.actions.SUPERVISOR_TAG
import fleet.frontend.ui.gotoPanel.BaseProviderIDs
import fleet.frontend.ui.gotoPanel.GotoFileItem
import fleet.frontend.ui.gotoPanel.fileAddress
import fleet.frontend.ui.gotoPanel.gotoPanelHintLabel
import fleet.frontend.ui.gotoPanel.showGotoProviderAction
import fleet.protocol.code.symbols.WorkspaceSymbol
import noria.NoriaContext
import noria.model.Action
import noria.model.FleetActionIds

val showGotoEverywherePanelAction: Action =
  showGotoProviderAction(
    FleetActionIds.ShowGotoPanel.id,
    "Go To…",
    listOf(BaseProviderIDs.gotoEverywhere),
    tags = listOf(SUPERVISOR_TAG)
  )

/**
 * True when either list exceeds limit. With limit 50, 51 found files gives true even if there are
 * no workspace symbols.
 */
val GotoEverywhereResult.hasMore: Boolean
  get() = foundFiles.size > limit || workspaceSymbols.size > limit

/**
 * The sixth field is the name of the file or directory resolved from the symbol's location, or
 * null when that lookup finds nothing.
 */
fun toSymbolItem(ws: WorkspaceSymbol): SymbolItem = SymbolItem(
  ws.name,
  ws.presentableText,
  ws.icon,
  ws.containerName,
  ws.location,
  getFileOrDirectory(ws.location)?.path?.name,
  null
)

private val JavaMediaType = MediaType("text", "java")

// Rows of the panel: recent files, then (optionally prioritised) document symbols,
// then found files and symbols ordered by how well they match.
internal fun resultList(result: GotoEverywhereResult): List<Any> = buildList<Any> {
  val matcher = result.matcher
  val recents = result.recentFiles

  if (recents.isNotEmpty()) {
    add(GotoFileItem.Header("Recent"))
    addAll(recents)
  }

  val documentSymbols = if (FeatureFlags.previewAndPrioritiseFileSymbolsInGotoEverywhere) {
    result.documentSymbols.sortedWith { a, b ->
      matcher.matchingDegree(b.name).compareTo(matcher.matchingDegree(a.name))
    }
  } else {
    emptyList()
  }
  if (documentSymbols.isNotEmpty()) {
    if (recents.isNotEmpty()) {
      add(GotoFileItem.Separator())
    }
    addAll(documentSymbols)
  }

  // Do not show found files if they exist in recent files
  val recentPaths = recents.map { it.fileAddress() }.toSet()
  val filteredFoundFiles = result.foundFiles.filter { it.fileAddress !in recentPaths }

  val symbols = if (FeatureFlags.previewAndPrioritiseFileSymbolsInGotoEverywhere) {
    result.workspaceSymbols
  } else {
    result.workspaceSymbols + result.documentSymbols
  }

  // Any item other than FileItem, Document or SymbolItem makes the sort throw through error().
  val found = (filteredFoundFiles + symbols)
    .sortedWith { a, b ->
      val aText = when (a) {
        is GotoFileItem.FileItem -> a.fileName
        is GotoFileItem.Document -> a.fileName
        is SymbolItem -> a.name
        else -> error("Unknown item: ${a.javaClass.name}")
      }

      val bText = when (b) {
        is GotoFileItem.FileItem -> b.fileName
        is GotoFileItem.Document -> b.fileName
        is SymbolItem -> b.name
        else -> error("Unknown item: ${b.javaClass.name}")
      }
      matcher.matchingDegree(bText).compareTo(matcher.matchingDegree(aText))
    }

  if (found.isNotEmpty()) {
    // A separator is added only when some section sits above Found.
    if (recents.isNotEmpty() || documentSymbols.isNotEmpty()) {
      add(GotoFileItem.Separator())
    }
    add(GotoFileItem.Header("Found"))
    addAll(found)
  }
}

@Composable
internal fun NoriaContext.NoResultsHint() = gotoPanelHintLabel { smartModeState -> NoResultsHintLabel(smartModeState) }
