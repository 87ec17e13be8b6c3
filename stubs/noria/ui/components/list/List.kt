/* Stand-in for the host's list component (noria.ui.components.list): how a row is drawn, and the list's state, model, view and actions. */
package noria.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import noria.NoriaContext
import noria.model.Propagate

/** How a row is drawn: whether the cursor is on it, the row that the keys move and Enter chooses. */
class ListItemOpts(val selected: Boolean) : ItemOpts {
  override val isSelected: Boolean get() = selected
}

class ListActions<T>

/** Where a list's cursor stands: on an item, or none yet. */
class ListState<T>(val cursor: MutableState<T?>)

@Composable
fun <T> defaultListState(initialCursor: T): ListState<T> = remember { ListState(mutableStateOf(initialCursor)) }

/** A list whose cursor is on no item yet: a list that preselects shows it on the first. */
@Composable
fun <T> defaultListState(): ListState<T> = remember { ListState(mutableStateOf(null)) }

/** [isPreselect]: the cursor row is marked from the start; [listItemSpacing]: the room between rows. */
class ListViewOptions(val isMultiSelect: Boolean, val isPreselect: Boolean, val listItemSpacing: Dp = defaultListItemSpacing())

fun defaultListItemSpacing(): Dp = 2.dp

/**
 * A list's items and how it works: a click on a row (or Enter) puts the cursor there and hands the
 * row to [keyFun] and [onSelect]; [cell] draws a row.
 */
class ListModel<T>(
  val items: List<T>,
  val state: ListState<T>,
  val keyFun: (List<T>) -> Propagate = { Propagate.CONTINUE },
  val toString: (T) -> String? = { null },
  val cell: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
  val key: (T) -> Any? = { it },
  val options: ListViewOptions = ListViewOptions(isMultiSelect = false, isPreselect = true),
  val onSelect: (T) -> Unit = {},
)

@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  state: ListState<T>,
  keyFun: (List<T>) -> Propagate,
  toString: (T) -> String?,
  cell: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(items, state, keyFun, toString, cell)

@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  key: (T) -> Any,
  listState: ListState<T>,
  listViewOptions: ListViewOptions,
  onSelect: (T) -> Unit,
  renderer: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(items, listState, cell = renderer, key = key, options = listViewOptions, onSelect = onSelect)

/** The row under the cursor. */
class ListCursor<T>(val index: Int, val item: T)

private fun <T> ListModel<T>.cursorItem(): T? = state.cursor.value ?: items.firstOrNull()?.takeIf { options.isPreselect }

fun <T> ListModel<T>.listCursor(): ListCursor<T>? =
  cursorItem()?.let { item -> items.indexOf(item).takeIf { it >= 0 }?.let { ListCursor(it, item) } }

/** Runs [body] with the item under the cursor each time the cursor moves, and first with the item at [key]. */
@Composable
fun <T> NoriaContext.onListCursorChange(model: ListModel<T>, key: Any?, body: suspend (T?) -> Unit) {
  val cursor = model.state.cursor.value
  LaunchedEffect(cursor, key) { body(cursor) }
}

/** The rows of [listModel]; [requestFocus] and [grabFocus] only matter beside a focused window, which the shell has not. */
@Composable
fun <T> NoriaContext.listView(listModel: ListModel<T>, modifier: Modifier = Modifier, requestFocus: Boolean = false, grabFocus: Boolean = false) {
  Column(modifier, verticalArrangement = Arrangement.spacedBy(listModel.options.listItemSpacing)) {
    val cursor = listModel.cursorItem()
    for (item in listModel.items) {
      androidx.compose.runtime.key(listModel.key(item)) {
        Row(Modifier.fillMaxWidth().clickable {
          listModel.state.cursor.value = item
          listModel.keyFun(listOf(item))
          listModel.onSelect(item)
        }) {
          listModel.cell(this@listView, item, ListItemOpts(item == cursor))
        }
      }
    }
  }
}

/** A row drawn in the colours that [fn] gives for [opts]. */
@Composable
fun NoriaContext.defaultListCell(
  opts: ListItemOpts,
  fn: NoriaContext.(ListItemOpts) -> ItemCellColors,
  content: @Composable RowScope.(ItemCellColors) -> Unit,
) {
  val colors = fn(opts)
  Row(Modifier.fillMaxWidth().background(colors.background).padding(horizontal = 6.dp, vertical = 2.dp)) {
    content(colors)
  }
}

/** Which way a list's cursor moves. */
enum class Direction { Forward, Backward }
