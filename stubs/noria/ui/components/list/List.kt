/* Stand-in for the host's list component (noria.ui.components.list): how a row is drawn, and the list's model and actions. */
package noria.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import noria.NoriaContext
import noria.model.Propagate

/** How a row is drawn: whether the cursor is on it, the row that the keys move and Enter chooses. */
class ListItemOpts(val selected: Boolean) : ItemOpts {
  override fun isCursor(): Boolean = selected
}

class ListActions<T>

class ListState<T>(val cursor: MutableState<T?>)

@Composable
fun <T> defaultListState(initialCursor: T): ListState<T> = remember { ListState(mutableStateOf(initialCursor)) }

class ListModel<T>(
  val items: List<T>,
  val state: ListState<T>,
  val keyFun: (List<T>) -> Propagate,
  val toString: (T) -> String?,
  val cell: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
)

@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  state: ListState<T>,
  keyFun: (List<T>) -> Propagate,
  toString: (T) -> String?,
  cell: @Composable NoriaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(items, state, keyFun, toString, cell)

/** Runs [body] with the item under the cursor each time the cursor moves, and first with the item at [key]. */
@Composable
fun <T> NoriaContext.onListCursorChange(model: ListModel<T>, key: Any?, body: suspend (T?) -> Unit) {
  val cursor = model.state.cursor.value
  LaunchedEffect(cursor, key) { body(cursor) }
}

@Composable
fun NoriaContext.listView(model: ListModel<*>, grabFocus: Boolean = false) {
  rows(model)
}

@Composable
private fun <T> NoriaContext.rows(model: ListModel<T>) {
  Column {
    for (item in model.items) {
      Row(Modifier.fillMaxWidth().clickable {
        model.state.cursor.value = item
        model.keyFun(listOf(item))
      }) {
        model.cell(this@rows, item, ListItemOpts(item == model.state.cursor.value))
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
