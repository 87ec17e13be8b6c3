/* Stand-in for the host's progress indicators (fleet.compose.theme.components.progressIndicators): a box that marks its content while work runs. */
package fleet.compose.theme.components.progressIndicators

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

enum class ProgressState { RUNNING, FINISHED }

/** The indicator of a [ProgressIndicatorBox]: its content tells it how the work goes. */
class ProgressIndicator internal constructor(internal val state: MutableState<ProgressState>)

fun ProgressIndicator.setState(state: ProgressState) {
  this.state.value = state
}

/** Draws [content]; while its indicator is RUNNING, a mark in the top right corner ([delayed] has no effect here). */
@Composable
fun ProgressIndicatorBox(delayed: Boolean = true, content: @Composable (ProgressIndicator) -> Unit) {
  val indicator = remember { ProgressIndicator(mutableStateOf(ProgressState.FINISHED)) }
  Box {
    content(indicator)
    if (indicator.state.value == ProgressState.RUNNING) {
      Box(Modifier.align(Alignment.TopEnd).size(6.dp).background(Color.Gray, CircleShape))
    }
  }
}

/** An indicator that several pieces of work share: it runs while one of them runs. */
interface CompoundProgressIndicator {
  suspend fun <T> running(work: suspend () -> T): T
}

/** The compound indicator of a [ProgressIndicatorBox]'s [indicator]. */
class NoriaCompoundProgressIndicator(private val indicator: ProgressIndicator) : CompoundProgressIndicator {
  private val runningCount = java.util.concurrent.atomic.AtomicInteger()

  override suspend fun <T> running(work: suspend () -> T): T {
    if (runningCount.incrementAndGet() == 1) indicator.setState(ProgressState.RUNNING)
    try {
      return work()
    }
    finally {
      if (runningCount.decrementAndGet() == 0) indicator.setState(ProgressState.FINISHED)
    }
  }
}

/** A spinning mark while work runs: a placeholder circle here. */
@Composable
fun noria.NoriaContext.ProgressSpinner() {
  noria.showMark("spinner")
  Box(Modifier.size(12.dp).background(Color.Gray, CircleShape))
}

/** Draws the progress that [state] tells as a spinner while it runs. */
@Composable
fun renderProgress(context: noria.NoriaContext, state: noria.StateCell<ProgressState>) {
  if (state.read() == ProgressState.RUNNING) context.ProgressSpinner()
}
