/*
 * Stand-in for the host's Go To panel (fleet.frontend.ui.gotoPanel): providers that plugins
 * register search as the user types and draw their results with the panel's list; the panel opens
 * by an action, and the shell feeds it (typed query, keys that move and choose rows, export to the
 * places view) and prints (`show`) or draws (`render`) it.
 */
package fleet.frontend.ui.gotoPanel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.exists
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.LocationInFile
import andel.text.TextRange
import fleet.common.document.DocumentEntity
import fleet.common.places.PlaceCollectionEntity
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.LocalTextSink
import fleet.compose.theme.components.Matcher
import fleet.compose.theme.components.TextSink
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.EditorFocus
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.places.PlacesViews
import fleet.kernel.plugins.ContributionScope
import fleet.navigation.common.api.ViewLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.DataKey
import noria.model.Trigger
import noria.ui.components.FocusTargetScope
import noria.ui.components.list.ListActions
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListModel
import java.io.File

/** Matches names against the typed pattern: in order and ignoring case, contiguous matches first. */
class GotoMatcher(val pattern: String) {
  /** How well [name] matches: exact, prefix, substring, scattered; negative where it does not. */
  fun matchingDegree(name: String): Int = when {
    pattern.isEmpty() -> 0
    name.equals(pattern, ignoreCase = true) -> 1000
    name.startsWith(pattern, ignoreCase = true) -> 800 - name.length
    name.contains(pattern, ignoreCase = true) -> 500 - name.indexOf(pattern, ignoreCase = true)
    fragments(name).isNotEmpty() -> 100
    else -> -1
  }

  fun toMatcher(): Matcher = Matcher { name -> fragments(name) }

  private fun fragments(name: String): List<IntRange> {
    if (pattern.isEmpty()) return emptyList()
    val at = name.indexOf(pattern, ignoreCase = true)
    if (at >= 0) return listOf(at until at + pattern.length)
    val ranges = ArrayList<IntRange>()
    var from = 0
    for (c in pattern) {
      val i = name.indexOf(c, from, ignoreCase = true)
      if (i < 0) return emptyList()
      ranges.add(i..i)
      from = i + 1
    }
    return ranges
  }
}

data class GotoProviderSearchOption(val name: String)

/** A provider's results as a places collection; [exportWasCutOff] tells that the results were limited. */
class GotoProviderPlaces(val collectedPlaces: PlaceCollectionEntity, val exportWasCutOff: Boolean)

interface GotoProvider<R> {
  val showTogglePreview: Boolean get() = false
  val options: List<GotoProviderSearchOption> get() = emptyList()

  suspend fun search(queryText: String, options: Map<GotoProviderSearchOption, Boolean>, limit: Int): Flow<R>

  @Composable
  fun FocusTargetScope.resultContent(
    result: R,
    options: Map<GotoProviderSearchOption, StateCell<Boolean>>,
    onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit,
  )

  suspend fun asPlacesCollection(result: R): GotoProviderPlaces

  /** What the results depend on besides the query: the panel searches again when it changes. */
  fun NoriaContext.dependencies(): Array<Any> = emptyArray()

  fun canExportResults(queryText: String): ExportType

  enum class ExportType { YES, NO, DISABLED }
}

interface GotoProviderFactory<R> {
  val name: String
  val trigger: Trigger
  val plaqueText: String?
  val reuseQueryFromOtherProviders: Boolean
  val childScopes: List<ID> get() = emptyList()
  val NoriaContext.placeholderText: String

  @Composable
  fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<R>

  data class ID(val id: String)
}

object BaseProviderIDs {
  val gotoEverywhere = GotoProviderFactory.ID("everywhere")
  val gotoSymbol = GotoProviderFactory.ID("symbol")
  val gotoFile = GotoProviderFactory.ID("file")
  val gotoFileSymbol = GotoProviderFactory.ID("fileSymbol")
}

/** The registered providers, by id. */
object GotoProviders {
  val factories: MutableMap<GotoProviderFactory.ID, GotoProviderFactory<*>> = java.util.concurrent.ConcurrentHashMap()
}

fun ContributionScope.gotoProviderFactory(id: GotoProviderFactory.ID, factory: GotoProviderFactory<*>) {
  contribute("gotoProviderFactory", id.id, factory)
  GotoProviders.factories[id] = factory
}

/** An action that opens the panel with the tabs of [providerIds], on the tab whose trigger is [actionId]. */
fun showGotoProviderAction(actionId: ActionId, name: String, providerIds: List<GotoProviderFactory.ID>, tags: List<String> = emptyList()): Action =
  Action(actionId, name) {
    callback {
      val tabs = providerIds.mapNotNull { GotoProviders.factories[it] }
      GotoPanels.open(GotoPanel(tabs, tabs.indexOfFirst { it.trigger == actionId }.coerceAtLeast(0), actionContext))
    }
  }

/** A row of the panel's file lists. */
sealed class GotoFileItem {
  open val id: Any? get() = null

  /** A file of the workspace. */
  data class FileItem(val fileAddress: FileDescriptor) : GotoFileItem() {
    val fileName: String get() = fileAddress.path.substringAfterLast('/')
    override val id: Any get() = fileAddress
  }

  /** An open document. */
  data class Document(val document: DocumentEntity) : GotoFileItem() {
    val fileName: String get() = document.file.path.substringAfterLast('/')
    override val id: Any get() = document.file
  }

  data class Header(val title: String) : GotoFileItem()

  class Separator : GotoFileItem()
}

fun GotoFileItem.fileAddress(): FileDescriptor? = when (this) {
  is GotoFileItem.FileItem -> fileAddress
  is GotoFileItem.Document -> document.file
  else -> null
}

fun GotoFileItem.location(): Location = fileAddress()?.let { LocationInFile(it, TextRange(0, 0)) } ?: Location.Unknown

/** Whether the file is the one in the focused editor. */
fun GotoFileItem.visible(): Boolean = EditorFocus.focused?.takeIf { it.exists() }?.document?.file?.let { it == fileAddress() } == true

/** The open documents that had the focus, the latest first. */
fun recentFiles(): List<GotoFileItem.Document> =
  EditorFocus.history.toList().asReversed().filter { it.exists() }.map { GotoFileItem.Document(it) }

/** The files of the workspace (the folders of the open documents) that match, the best first. */
fun findFiles(matcher: GotoMatcher, limit: Int): List<GotoFileItem.FileItem> =
  DocumentEntity.all().mapNotNull { File(it.file.path).parentFile }.distinct()
    .flatMap { dir -> dir.listFiles().orEmpty().filter { it.isFile } }.distinct()
    .filter { matcher.matchingDegree(it.name) >= 0 }
    .sortedByDescending { matcher.matchingDegree(it.name) }
    .take(limit)
    .map { GotoFileItem.FileItem(FileDescriptor(it.absolutePath)) }

class GotoPanelListCellColors(val text: Color, val secondaryText: Color)

@Composable
fun NoriaContext.gotoPanelListCell(opts: ListItemOpts, content: @Composable RowScope.(GotoPanelListCellColors) -> Unit) {
  Row(Modifier.fillMaxWidth().background(if (opts.selected) Color(0xFFD0E0FF) else Color.White)) {
    content(GotoPanelListCellColors(text = Color(0xFF1050C0), secondaryText = Color.Gray))
  }
}

@Composable
fun NoriaContext.fileListCell(item: GotoFileItem, opts: ListItemOpts, matcher: GotoMatcher) {
  gotoPanelListCell(opts) { colors ->
    Icon(IconKeys.FileTypes.text)
    Spacer(Modifier.width(4.dp))
    val name = when (item) {
      is GotoFileItem.FileItem -> item.fileName
      is GotoFileItem.Document -> item.fileName
      else -> ""
    }
    UiText(buildStringWithMatcher(name, matcher.toMatcher(), highlightColor = colors.text))
  }
}

@Composable
fun NoriaContext.GotoListHeader(title: String) {
  UiText("[$title]", color = Color.Gray)
}

@Composable
fun NoriaContext.GotoListSeparator() {
  Box(Modifier.fillMaxWidth().height(1.dp).background(Color.LightGray))
}

@Composable
fun NoriaContext.gotoPanelHintLabel(text: String) {
  UiText(text, color = Color.Gray)
}

/** A hint drawn by what [content] makes for the current smart-mode state. */
@Composable
fun NoriaContext.gotoPanelHintLabel(content: (SmartModeState) -> @Composable (NoriaContext) -> Unit) {
  content(smartModeState())(this)
}

@Composable
fun NoriaContext.gotoPanelSmartModeHint(smartModeState: SmartModeState, text: String) {
  UiText("Smart mode is ${smartModeState.name.lowercase()}: enable it $text", color = Color.Gray)
}

/** What the panel learns of the list that a provider composed: its items, which are rows to choose, and where each leads. */
class GotoList(
  val items: List<Any?>,
  val selectable: (Any?) -> Boolean,
  val initial: Int?,
  val locationOf: suspend (Any?) -> ViewLocation<*>?,
) {
  val texts: List<TextSink> = items.map { TextSink() }
}

/** Where a composed list reports itself, and which row is selected. */
class GotoListRecorder(val selected: Int?, val onChoose: (Int) -> Unit) {
  var list: GotoList? = null
}

val LocalGotoListRecorder = compositionLocalOf<GotoListRecorder?> { null }

@Composable
private fun <T> RecordedList(list: GotoList, renderItem: @Composable (T, ListItemOpts) -> Unit) {
  val recorder = LocalGotoListRecorder.current
  recorder?.list = list
  val selected = recorder?.selected ?: list.initial
  Column {
    list.items.forEachIndexed { i, item ->
      CompositionLocalProvider(LocalTextSink provides list.texts[i]) {
        Box(Modifier.fillMaxWidth().height(20.dp).clickable { recorder?.onChoose?.invoke(i) }) {
          @Suppress("UNCHECKED_CAST")
          renderItem(item as T, ListItemOpts(selected = i == selected))
        }
      }
    }
  }
}

/** The list of a provider's results; [onPreviewRequested] tells where an item leads. */
@Composable
fun <T> NoriaContext.InnerListWithPreview(
  query: String,
  items: List<T>,
  getListItemKey: (T, Int) -> Any,
  renderItem: @Composable (T, ListItemOpts) -> Unit,
  onDetails: (ListModel<*>, ListActions<*>) -> Unit,
  onPreviewRequested: suspend (T, ClosureContext) -> ViewLocation<*>?,
) {
  @Suppress("UNCHECKED_CAST")
  RecordedList(GotoList(items, { true }, if (items.isEmpty()) null else 0, { onPreviewRequested(it as T, ClosureContext()) }), renderItem)
}

/** The list of a provider's results: rows that [isSelectable] accepts can be chosen, [singleDocumentId] is preselected, [locationOf] tells where an item leads. */
@Composable
fun <T> NoriaContext.InnerListWithPreview(
  query: String,
  items: List<T>,
  isSelectable: (T) -> Boolean,
  renderItem: @Composable (T, ListItemOpts) -> Unit,
  getListItemKey: (T) -> Any,
  getItemId: (T) -> Any?,
  singleDocumentId: Any?,
  onRenderLastItem: (ListModel<*>, ListActions<*>) -> Unit,
  locationOf: suspend (T) -> ViewLocation<*>?,
) {
  val initial = items.indexOfFirst { singleDocumentId != null && getItemId(it) == singleDocumentId }.takeIf { it >= 0 }
                ?: items.indexOfFirst(isSelectable).takeIf { it >= 0 }
  @Suppress("UNCHECKED_CAST")
  RecordedList(GotoList(items, { isSelectable(it as T) }, initial, { locationOf(it as T) }), renderItem)
}

/** The open panel: its tabs, the query, and the latest results of the selected tab's provider. */
class GotoPanel(val tabs: List<GotoProviderFactory<*>>, var tab: Int, val actionContext: ActionContext) {
  var query: String = ""
    private set
  private val scope = FocusTargetScope(actionContext)
  @Suppress("UNCHECKED_CAST")
  private val provider: GotoProvider<Any?> = createProvider(tabs[tab]) as GotoProvider<Any?>
  private val searchOptions = provider.options.associateWith { false }
  private var result: Any? = null
  private var searchedWith: List<Any>? = null
  private var selected: Int? = null
  private var list: GotoList? = null
  private var hints = TextSink()
  var limit: Int = 50

  private fun createProvider(factory: GotoProviderFactory<*>): GotoProvider<*> {
    var created: GotoProvider<*>? = null
    ImageComposeScene(10, 10) { created = with(factory) { scope.createProvider(actionContext) } }.apply { render(); close() }
    return created!!
  }

  /** Searches again where the query or what the results depend on changed, then lays the list out. */
  fun refresh() {
    val key = listOf(query, *with(provider) { scope.dependencies() })
    if (key != searchedWith) {
      searchedWith = key
      runBlocking { withTimeoutOrNull(10_000) { provider.search(query, searchOptions, limit).collect { result = it } } }
      selected = null
    }
    compose(onChoose = {}).close()
    if (selected == null) selected = list?.initial
  }

  fun type(text: String) {
    query += text
    refresh()
  }

  fun deleteBackward() {
    query = query.dropLast(1)
    refresh()
  }

  /** Moves the selection to the next (or previous) row that can be chosen. */
  fun move(forward: Boolean) {
    val list = list ?: return
    val rows = list.items.indices.filter { list.selectable(list.items[it]) }
    val at = rows.indexOf(selected)
    rows.getOrNull(if (forward) at + 1 else at - 1)?.let { selected = it }
  }

  /** Navigates to where row [index] leads, and closes the panel. */
  fun choose(index: Int? = selected) {
    val list = list ?: return
    val item = list.items.getOrNull(index ?: return)?.takeIf(list.selectable) ?: return
    val location = runBlocking { list.locationOf(item) } ?: return
    GotoPanels.close()
    PlacesViews.focused = false
    navigate(location, ShowOpts(focus = true, userInitiated = true, position = null))
  }

  /** Shows the results in the places view, where the provider can export them, and closes the panel. */
  fun exportToPlaces(): Boolean {
    if (provider.canExportResults(query) != GotoProvider.ExportType.YES) return false
    val places = runBlocking { provider.asPlacesCollection(result) }
    GotoPanels.close()
    PlacesViews.show(places.collectedPlaces, null, places.exportWasCutOff)
    return true
  }

  /** The panel's content, drawn with the provider's result content. */
  @Composable
  fun Content(onChoose: (Int) -> Unit) {
    val recorder = GotoListRecorder(selected, onChoose)
    Column(Modifier.width(600.dp).background(Color.White)) {
      UiText(tabs.mapIndexed { i, f -> if (i == tab) "[${f.name}]" else f.name }.joinToString(" | ") + "  " +
               query.ifEmpty { with(tabs[tab]) { scope.placeholderText } })
      hints = TextSink()
      CompositionLocalProvider(LocalGotoListRecorder provides recorder, LocalTextSink provides hints) {
        if (result != null) with(provider) { scope.resultContent(result, searchOptions.mapValues { StateCell(it.value) }) { _, _ -> } }
      }
    }
    list = recorder.list
  }

  private fun compose(onChoose: (Int) -> Unit): ImageComposeScene {
    list = null
    return ImageComposeScene(800, 2000) { Content(onChoose) }.apply { render() }
  }

  /** The tabs and query, each row (the selected one marked) and the hints, as the panel drew them. */
  fun describe(): String = buildString {
    compose(onChoose = {}).close()
    append("goto panel: ")
    append(tabs.mapIndexed { i, f -> if (i == tab) "[${f.name}]" else f.name }.joinToString(" | "))
    append(" query: \"$query\"")
    if (query.isEmpty()) append(" (${with(tabs[tab]) { scope.placeholderText }})")
    list?.let { list ->
      list.items.indices.forEach { i ->
        val text = list.texts[i].lines().joinToString(" ").ifEmpty { "--" }
        append(if (i == selected) "\n  > " else "\n    ").append(text)
      }
    }
    hints.lines().filter { it.isNotBlank() }.forEach { append("\n  hint: $it") }
  }
}

object GotoPanels {
  @Volatile var open: GotoPanel? = null
    private set

  val panelKey: DataKey<GotoPanel> = DataKey("gotoPanel")

  fun open(panel: GotoPanel) {
    open = panel
    panel.refresh()
  }

  fun close() {
    open = null
  }

  /** Handles a shortcut while the panel is open; false for one that it does not handle. */
  fun key(trigger: CommonTrigger): Boolean {
    val panel = open ?: return false
    when (trigger) {
      CommonTrigger.FocusNext -> panel.move(forward = true)
      CommonTrigger.FocusPrev -> panel.move(forward = false)
      CommonTrigger.Confirm -> panel.choose()
      CommonTrigger.DeleteBackward -> panel.deleteBackward()
      CommonTrigger.Cancel, CommonTrigger.ClosePopup -> close()
      else -> return false
    }
    return true
  }

  /** The panel's own action: its results go to the places view. */
  val exportToPlacesAction: Action = Action(ActionId("goto/export-to-places"), "Export to Places") {
    val panel = required(panelKey)
    callback {
      check(getValue(panel).exportToPlaces()) { "the results can not be exported" }
    }
  }
}
