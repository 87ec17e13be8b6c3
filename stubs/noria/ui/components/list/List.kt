/*
 * Stand-in for the host UI framework's lists (noria.ui.components.list), on Compose: a model of
 * items with a cursor, drawn as rows; a click on a row moves the cursor there and selects the item.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import noria.NoriaContext

/** Where a list's cursor stands: the index of the row, or none. */
class ListState(val cursor: MutableState<Int?>)

/** A list whose cursor starts on its first row. */
@Composable
fun defaultListState(): ListState = remember { ListState(mutableStateOf(0)) }

/** [isPreselect]: the cursor row is marked from the start; [listItemSpacing]: the room between rows. */
class ListViewOptions(val isMultiSelect: Boolean, val isPreselect: Boolean, val listItemSpacing: Dp = defaultListItemSpacing())

fun defaultListItemSpacing(): Dp = 2.dp

/** How a row is drawn: whether the cursor is on it. */
class ListItemOpts(override val isSelected: Boolean) : ItemOpts

class ListModel<T>(
  val items: List<T>,
  val key: (T) -> Any,
  val state: ListState,
  val options: ListViewOptions,
  val onSelect: (T) -> Unit,
  val renderer: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
)

/** The row under the cursor. */
class ListCursor<T>(val index: Int, val item: T)

fun <T> ListModel<T>.listCursor(): ListCursor<T>? =
  state.cursor.value?.let { index -> items.getOrNull(index)?.let { ListCursor(index, it) } }

@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  key: (T) -> Any,
  listState: ListState,
  listViewOptions: ListViewOptions,
  onSelect: (T) -> Unit,
  renderer: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(items, key, listState, listViewOptions, onSelect, renderer)

/** The rows of [listModel]; [requestFocus] only matters beside a focused window, which the shell has not. */
@Composable
fun <T> NoriaContext.listView(listModel: ListModel<T>, modifier: Modifier = Modifier, requestFocus: Boolean = false) {
  Column(modifier, verticalArrangement = Arrangement.spacedBy(listModel.options.listItemSpacing)) {
    listModel.items.forEachIndexed { index, item ->
      androidx.compose.runtime.key(listModel.key(item)) {
        val selected = listModel.state.cursor.value == index && listModel.options.isPreselect
        Row(Modifier.fillMaxWidth().clickable {
          listModel.state.cursor.value = index
          listModel.onSelect(item)
        }) {
          listModel.renderer(this@listView, item, ListItemOpts(selected))
        }
      }
    }
  }
}

/** A row cell: its background marks the cursor row, and [content] gets the colours for its text. */
@Composable
fun NoriaContext.defaultListCell(opts: ListItemOpts, colors: (ListItemOpts) -> ItemCellColors, content: @Composable RowScope.(ItemCellColors) -> Unit) {
  val cellColors = colors(opts)
  Row(Modifier.fillMaxWidth().background(cellColors.background).padding(horizontal = 8.dp, vertical = 2.dp)) { content(cellColors) }
}
