/* Stand-in for the host's list component (noria.ui.components.list): how a row is drawn, and the list's state, model, view and actions. */
package noria.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashSetOf
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.model.ActionContext
import noria.model.DataKey
import noria.model.DerivedDataKey
import noria.model.FocusDataKey
import noria.model.Propagate
import noria.ui.components.ScrollBarVisibility
import noria.model.CommonTrigger
import noria.ui.core.contextActions

/** How a row is drawn: whether the cursor is on it, the row that the keys move and Enter chooses. */
class ListItemOpts(val selected: Boolean) : ItemOpts {
  override val isSelected: Boolean get() = selected
  /** Whether the pointer is over the row: the shell has no pointer resting on a list. */
  val isHovered: Boolean get() = false
  /** Whether the cursor is on the row. */
  @get:JvmName("isCursorRow") val isCursor: Boolean get() = selected
}

class ListActions<T>

/** Where a list's cursor stands (the key of its item, or none yet) and the keys of the selected items. */
data class ListState(val cursorKey: Any? = null, val selection: PersistentSet<Any> = persistentHashSetOf<Any>(), val scrollCommand: Any? = null)

/** A list state that keeps its cursor while it is composed, the cursor first on the item of [cursorKey]. */
@Composable
fun defaultListState(cursorKey: Any? = null, selection: PersistentSet<Any> = persistentHashSetOf<Any>()): StateCell<ListState> =
  remember { StateCell(ListState(cursorKey, selection)) }

/** [isPreselect]: the cursor row is marked from the start; [listItemSpacing]: the room between rows. */
class ListViewOptions(
  val isMultiSelect: Boolean,
  val isPreselect: Boolean,
  val listItemSpacing: Dp = defaultListItemSpacing(),
  val contentPadding: PaddingValues = PaddingValues(0.dp),
) {
  /** Options as a popup list gives them: [isMultiline] rows only matter beside an editor's drawing, [autoscroll] and [scrollBarVisibility] beside a scrolled one, which the shell has not. */
  constructor(
    isMultiSelect: Boolean,
    isPreselect: Boolean,
    isMultiline: Boolean,
    autoscroll: Boolean,
    scrollBarVisibility: ScrollBarVisibility,
    contentPadding: PaddingValues,
  ) : this(isMultiSelect, isPreselect, 0.dp, contentPadding)

  /** Options of a list that moves its cursor itself: [selectOnHover], [scrollToCursor] and [layoutStrategy] only matter beside a pointer and a scrolled view. */
  constructor(selectOnHover: Boolean, scrollToCursor: Boolean, layoutStrategy: ListViewLayoutStrategy, contentPadding: Dp) :
    this(isMultiSelect = false, isPreselect = false, listItemSpacing = 0.dp, contentPadding = PaddingValues(contentPadding))
}

/** How a list lays its rows out; the shell's drawing lays out every row. */
sealed class ListViewLayoutStrategy {
  data class EagerHeightKeyApproximation(val eager: Boolean) : ListViewLayoutStrategy()
  object EagerCompleteExpensive : ListViewLayoutStrategy()
  object Lazy : ListViewLayoutStrategy()
}

fun defaultListItemSpacing(): Dp = 2.dp

/** The height of a list row. */
val defaultListCellHeight: Dp = 24.dp

/** A row of a list built by index: its key, its value, and how it is drawn. */
class ListItem<T>(val uid: Any, val value: T, val content: @Composable NoriaContext.(ListItemOpts) -> Unit) {
  /** A row of [contentType] (rows of one type are drawn alike); [selectable] as the host's lists take it. */
  constructor(uid: Any, value: T, contentType: Any, selectable: Boolean, content: @Composable (NoriaContext, ListItemOpts) -> Unit) : this(uid, value, content)
}

/**
 * A list's items and how it works: a click on a row (or Enter) puts the cursor there and hands the
 * row to [keyFun] and [onSelect]; [cell] draws a row. The cursor stands on the item whose [key] the
 * state names; [onCursor] hears where it goes. A list built from [ListItem]s keeps them in [listItems].
 */
class ListModel<T>(
  val items: List<T>,
  val state: StateCell<ListState>,
  val keyFun: (List<T>) -> Propagate = { Propagate.CONTINUE },
  val toString: (T) -> String? = { null },
  val cell: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
  val key: (T) -> Any? = { it },
  val options: ListViewOptions = ListViewOptions(isMultiSelect = false, isPreselect = true),
  val onSelect: (T) -> Unit = {},
  val onCursor: (Int, T) -> Unit = { _, _ -> },
  val listItems: List<ListItem<T>>? = null,
) {
  private var givenIndex: StateCell<Map<Any, Int>>? = null
  private val keyIndex: StateCell<Map<Any, Int>> by lazy { StateCell(items.withIndex().associate { (i, item) -> (key(item) ?: i) to i }) }

  /** The index of each row by its key. */
  val index: StateCell<Map<Any, Int>> get() = givenIndex ?: keyIndex

  private constructor(rows: List<ListItem<T>>, state: StateCell<ListState>, options: ListViewOptions, index: StateCell<Map<Any, Int>>) : this(
    items = rows.map { it.value },
    state = state,
    cell = { value, opts -> rows.first { it.value == value }.content(this, opts) },
    key = { value -> rows.first { it.value == value }.uid },
    options = options,
    listItems = rows,
  ) {
    givenIndex = index
  }

  /**
   * A list of [size] rows that [item] builds by index, the cursor in [state] and the rows' index by key in [index];
   * [cursorState], [actions] and [onSelect] as the host's lists take them.
   */
  constructor(
    size: Int,
    state: StateCell<ListState>,
    index: StateCell<Map<Any, Int>>,
    options: ListViewOptions,
    cursorState: StateCell<*>?,
    actions: Any?,
    onSelect: Any?,
    item: (ClosureContext, Int) -> ListItem<T>,
  ) : this(List(size) { item(ClosureContext(), it) }, state, options, index)
}

@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  state: StateCell<ListState>,
  keyFun: (List<T>) -> Propagate,
  toString: (T) -> String?,
  cell: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(items, state, keyFun, toString, cell)

@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  key: (T) -> Any,
  listState: StateCell<ListState>,
  listViewOptions: ListViewOptions,
  onSelect: (T) -> Unit,
  renderer: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(items, listState, cell = renderer, key = key, options = listViewOptions, onSelect = onSelect)

/** A list of [size] rows that [item] builds by index; [onCursor] hears where the cursor goes, [onSelect] the chosen row. */
@Composable
fun <T> NoriaContext.listModel(
  size: Int,
  listStateCell: StateCell<ListState>,
  options: ListViewOptions,
  onCursor: (Int, T) -> Unit,
  onSelect: (Int, T) -> Unit,
  item: (ClosureContext, Int) -> ListItem<T>,
): ListModel<T> {
  val closureContext = ClosureContext()
  val listItems = (0 until size).map { item(closureContext, it) }
  val values = listItems.map { it.value }
  return ListModel(
    items = values,
    state = listStateCell,
    cell = { value, opts -> listItems[values.indexOf(value)].content(this, opts) },
    key = { value -> listItems[values.indexOf(value)].uid },
    options = options,
    onSelect = { value -> onSelect(values.indexOf(value), value) },
    onCursor = onCursor,
    listItems = listItems,
  )
}

/** The row under the cursor. */
class ListCursor<T>(val index: Int, val item: T)

private fun <T> ListModel<T>.cursorItem(): T? =
  state.value.cursorKey?.let { cursor -> items.firstOrNull { key(it) == cursor } } ?: items.firstOrNull()?.takeIf { options.isPreselect }

fun <T> ListModel<T>.listCursor(): ListCursor<T>? =
  cursorItem()?.let { item -> items.indexOf(item).takeIf { it >= 0 }?.let { ListCursor(it, item) } }

/** Runs [body] with the item under the cursor each time the cursor moves, and first with the item at [key]. */
@Composable
fun <T> NoriaContext.onListCursorChange(model: ListModel<T>, key: Any?, body: suspend (T?) -> Unit) {
  val cursor = model.cursorItem()
  LaunchedEffect(cursor, key) { body(cursor) }
}

/** The lists that are composed now, the last composed last: their rows under the cursor are the target of list actions. */
object ComposedLists {
  val active: MutableList<ListModel<*>> = java.util.concurrent.CopyOnWriteArrayList()

  /** The prefix of the ids of the actions by which a list that has the keys moves its cursor and chooses. */
  const val KEYS = "list/"
}

object ListDataKeys {
  /** The row under the cursor of the list composed last, where its rows are [ListItem]s. */
  val targetItem: DataKey<ListItem<*>> = object : DerivedDataKey<ListItem<*>>() {
    override val identifier: String get() = "targetItem"

    override fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<ListItem<*>>> =
      ComposedLists.active.reversed().firstNotNullOfOrNull { model ->
        model.listCursor()?.let { cursor -> model.listItems?.getOrNull(cursor.index) }
      }?.let { listOf(ActionContext.Data(it, 0, 0)) } ?: emptyList()
  }
}

/**
 * The rows of [listModel]. A list that takes the focus ([requestFocus], [grabFocus], or a focus requester
 * that its caller hands it in [modifier]) has the keys: FocusNext and FocusPrev move its cursor, Confirm
 * chooses the row under it, as a click does.
 */
@Composable
fun <T> NoriaContext.listView(listModel: ListModel<T>, modifier: Modifier = Modifier, requestFocus: Boolean = false, grabFocus: Boolean = false) {
  DisposableEffect(listModel) {
    ComposedLists.active.add(listModel)
    onDispose { ComposedLists.active.remove(listModel) }
  }
  val hasKeys = requestFocus || grabFocus || modifier.any { (it as? InspectableValue)?.nameFallback == "focusRequester" }
  val keys = if (hasKeys) listKeys(listModel) else emptyList()
  Column(modifier.contextActions(*keys.toTypedArray()).padding(listModel.options.contentPadding), verticalArrangement = Arrangement.spacedBy(listModel.options.listItemSpacing)) {
    val cursor = listModel.cursorItem()
    for ((index, item) in listModel.items.withIndex()) {
      androidx.compose.runtime.key(listModel.key(item)) {
        Row(Modifier.fillMaxWidth().clickable { listModel.choose(index, item) }) {
          listModel.cell(this@listView, item, ListItemOpts(item == cursor))
        }
      }
    }
  }
}

/** Puts the cursor on [item] and hands it to the list's [ListModel.keyFun] and [ListModel.onSelect]. */
private fun <T> ListModel<T>.choose(index: Int, item: T) {
  state.value = state.value.copy(cursorKey = key(item))
  onCursor(index, item)
  keyFun(listOf(item))
  onSelect(item)
}

/** The keys of a list that has them: FocusNext and FocusPrev move the cursor, Confirm chooses the row under it. */
private fun <T> listKeys(listModel: ListModel<T>): List<noria.model.Action> =
  listOf(CommonTrigger.FocusNext to 1, CommonTrigger.FocusPrev to -1).map { (trigger, step) ->
    noria.model.buildAction(noria.model.ActionId("${ComposedLists.KEYS}${trigger.name}"), trigger.name) {
      shortcut(trigger)
      callback {
        val items = listModel.items
        val index = listModel.listCursor()?.index ?: -1
        items.getOrNull((index + step).coerceIn(0, items.lastIndex))?.let { item ->
          listModel.state.value = listModel.state.value.copy(cursorKey = listModel.key(item))
          listModel.onCursor(items.indexOf(item), item)
        }
      }
    }
  } + noria.model.buildAction(noria.model.ActionId("${ComposedLists.KEYS}${CommonTrigger.Confirm.name}"), CommonTrigger.Confirm.name) {
    shortcut(CommonTrigger.Confirm)
    callback { listModel.listCursor()?.let { listModel.choose(it.index, it.item) } }
  }

/** The rows of [model], the one under the cursor kept in view ([scrollToSelection], which the shell's drawing does not scroll). */
@Composable
fun <T> NoriaContext.listView(model: ListModel<T>, modifier: Modifier = Modifier, scrollToSelection: Boolean) {
  listView(model, modifier, requestFocus = false, grabFocus = false)
}

/** A row drawn in the colours that [fn] gives for [opts], [height] high where given. */
@Composable
fun NoriaContext.defaultListCell(
  opts: ListItemOpts,
  fn: NoriaContext.(ListItemOpts) -> ItemCellColors,
  height: Dp? = null,
  content: @Composable RowScope.(ItemCellColors) -> Unit,
) {
  val colors = fn(opts)
  Row(Modifier.fillMaxWidth().let { if (height != null) it.height(height) else it }.background(colors.background).padding(horizontal = 6.dp, vertical = 2.dp)) {
    content(colors)
  }
}

/** Which way a list's cursor moves. */
enum class Direction { Forward, Backward }

/** What a list does when a row is chosen (Enter or a click). */
interface ListActionHandler<T> {
  fun onAction(item: T)
}

/** Whether typing in a list filters it (the shell types into no list). */
sealed class SpeedSearchOptions {
  object None : SpeedSearchOptions()
  data class Default(val padding: PaddingValues = PaddingValues(0.dp), val searchIconSpace: PaddingValues = PaddingValues(0.dp)) : SpeedSearchOptions()
}

/** Options as the popups' lists give them: what matters in the shell's drawing is the multi-selection and the room between rows. */
fun ListViewOptions(
  showScrollbar: Boolean = false,
  showFooterHeader: Boolean = false,
  requestFocus: Boolean = false,
  multiSelection: Boolean = false,
  speedSearchOptions: SpeedSearchOptions = SpeedSearchOptions.None,
  strategy: ListViewLayoutStrategy = ListViewLayoutStrategy.Lazy,
  itemSpacing: Dp = defaultListItemSpacing(),
  selectionFollowsFocus: Boolean = false,
  canBeEmpty: Boolean = false,
  focused: Boolean = false,
  speedSearch: SpeedSearchOptions = speedSearchOptions,
  edgeSpacers: PaddingValues = PaddingValues(0.dp),
): ListViewOptions = ListViewOptions(isMultiSelect = multiSelection, isPreselect = !canBeEmpty, listItemSpacing = itemSpacing, contentPadding = edgeSpacers)

/** A list of [items], the cursor kept in [state] by [key]; Enter or a click on a row hands it to [modelSettings]. */
@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  fastKey: (T) -> Any?,
  state: StateCell<ListState>,
  options: ListViewOptions,
  modelSettings: ListActionHandler<T>,
  key: (T) -> Any?,
  renderer: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(items, state, cell = renderer, key = key, options = options, onSelect = { modelSettings.onAction(it) })

/** A row of a list built by index, as [id], its [item], and the text that a search matches. */
fun <T> ListItem(id: Any, item: T, searchText: String, content: @Composable NoriaContext.(ListItemOpts) -> Unit): ListItem<T> = ListItem(id, item, content)

/** A list of [size] rows that [item] builds by index, the cursor kept in [state]; Enter or a click on a row hands its index to [onAction]. */
@Composable
fun NoriaContext.listModel(size: Int, state: StateCell<ListState>, options: ListViewOptions, onAction: (Int) -> Unit, item: (Int) -> ListItem<Int>): ListModel<Int> =
  listModel(size, state, options, onCursor = { _, _ -> }, onSelect = { index, _ -> onAction(index) }, item = { _, index -> item(index) })

@JvmName("listCursorOf")
fun <T> listCursor(model: ListModel<T>): ListCursor<T>? = model.listCursor()

/** The rows of [model], the one under the cursor kept in view. */
@Composable
fun <T> NoriaContext.listView(model: ListModel<T>, scrollToCursor: Boolean) = listView(model, Modifier, requestFocus = false, grabFocus = false)

/** The rows of [listModel] in a popup; with [focusableInPopup] the list has the keys. */
@Composable
fun <T> NoriaContext.listView(listModel: ListModel<T>, modifier: Modifier, focusableInPopup: Boolean?) =
  listView(listModel, modifier, requestFocus = focusableInPopup == true)

/** The rows of [model] in a list; [state] is where the list is scrolled (the shell's drawing does not scroll). */
@Composable
fun <T> androidx.compose.foundation.layout.BoxScope.list(model: ListModel<T>, state: androidx.compose.runtime.MutableState<noria.ui.core.ScrollState>) =
  noria.LocalNoriaContext.current.listView(model)
