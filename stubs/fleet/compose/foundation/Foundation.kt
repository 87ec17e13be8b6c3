/* Stand-in for the host's Compose additions (fleet.compose.foundation): modifiers of the host's components, effects whose work runs off the UI thread. */
package fleet.compose.foundation

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import noria.NoriaContext

/** The component never takes the keyboard focus. */
fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }

/**
 * Runs [block] while the UI is composed, again when one of [keys] changes. The host runs it off the
 * UI thread; the shell's drawing has no frames to keep going, so the block starts where the drawing's
 * effects do (the UI thread, where it may ask for the focus) and goes on where its suspensions resume.
 */
@Composable
fun NoriaContext.LaunchedBackgroundEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
  LaunchedEffect(*keys, block = block)
}

/** Takes the focus in place of a target that is not drawn yet; [onFocus] hands it on once it comes. */
fun Modifier.placeholderFocusTarget(onFocus: () -> Unit): Modifier = onFocusChanged { if (it.isFocused) onFocus() }.focusable()

/**
 * A cell that holds [initial], then what [producer] gives, computed again when one of [keys] changes;
 * the producer runs off the UI thread as the plugins' work, so that the host waits for it (and its delays) to settle.
 */
@Composable
fun <T> NoriaContext.produceCell(keys: Array<Any?>, initial: T, producer: suspend noria.ui.core.OffshoreContext.() -> T): noria.StateCell<T> {
  val cell = androidx.compose.runtime.remember(*keys) { noria.StateCell(initial) }
  LaunchedEffect(*keys) { cell.value = withContext(fleet.kernel.pluginDispatcher) { noria.ui.core.OffshoreContext.producer() } }
  return cell
}
