/* Stand-in for the host's Compose runtime additions (fleet.compose.runtime): a cell that the UI computes, and the part that reads it. */
package fleet.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.rhizomedb.DbHolder
import noria.NoriaContext

/** A cell of what [compute] gives from the database, computed again at each version while the UI composes. */
@Composable
fun <T> NoriaContext.rememberCell(compute: (NoriaContext) -> T): State<T> {
  DbHolder.current.collectAsState().value
  return rememberUpdatedState(compute(this))
}

/** Composes [consumer] with [cell]. */
@Composable
fun <T> NoriaContext.CellConsumer(cell: State<T>, consumer: @Composable (NoriaContext, State<T>) -> Unit) = consumer(this, cell)
