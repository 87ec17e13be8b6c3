/* Stand-in for the host's database-backed UI state (fleet.frontend.ui.db): a cell read from the database and written by a change. */
package fleet.frontend.ui.db

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.asOf
import noria.NoriaContext
import noria.StateCell
/** A state whose value [get] reads from the latest database version; setting it runs [set] as a change. */
class DbCell<T>(private val get: () -> T, private val set: ChangeScope.(T) -> Unit) : StateCell<T>(asOf(DbHolder.current.value) { get() }), MutableState<T> {
  override var value: T
    get() = asOf(DbHolder.current.value) { get() }
    set(newValue) = ChangeScope.transact { set(newValue) }

  override fun component1(): T = value
  override fun component2(): (T) -> Unit = { value = it }
}

/** The UI composes again at each new database version. */
@Composable
fun <T> dbCell(get: () -> T, set: ChangeScope.(T) -> Unit): DbCell<T> {
  DbHolder.current.collectAsState().value
  return DbCell(get, set)
}

/** [content] in a box of [size]; the stand-in keeps no size that the user resized to, so [id] names nothing stored. */
@Composable
fun NoriaContext.globalResizable(id: String, size: DpSize, modifier: Modifier = Modifier, content: @Composable NoriaContext.() -> Unit) {
  Box(modifier.size(size)) { content() }
}

/** UI state kept for the whole frontend by [key]: the same cell wherever and whenever it is asked for. */
object GlobalUiStates {
  val cells: MutableMap<String, StateCell<*>> = java.util.concurrent.ConcurrentHashMap()
}

@Suppress("UNCHECKED_CAST")
fun <T> globalState(key: String, initial: T): StateCell<T> =
  GlobalUiStates.cells.getOrPut(key) { StateCell(initial) } as StateCell<T>

fun <T> globalState(key: String, initial: () -> T): StateCell<T> = globalState(key, initial())

/** A state of the UI kept under [name] for [entity] while the entity lives: it keeps its value from one drawing to the next, the very value set (an equal one replaces it). */
@Suppress("UNCHECKED_CAST")
fun <T> durableState(entity: com.jetbrains.rhizomedb.Entity, name: String, initial: () -> T): StateCell<T> =
  GlobalUiStates.cells.getOrPut("${entity.eid}/$name") { StateCell(initial(), androidx.compose.runtime.referentialEqualityPolicy()) } as StateCell<T>
