package fleet.frontend.code.daemon.ui

import kotlin.Pair
import noria.StateCell
import noria.readNonReactive
import noria.ui.components.list.ListState

// Takes the fixes from the backend only while the list cursor still points at the same key, otherwise keeps the previous value.
internal class ProblemsViewHandleFixesState(
  private val state: StateCell<ListState>,
  private val cursorKey: Any?,
  private val problem: ProblemData,
  private val fixesFromBackend: List<DaemonFix>,
) : (Pair<Long, List<DaemonFix>>) -> Pair<Long, List<DaemonFix>> {
  override fun invoke(prevValue: Pair<Long, List<DaemonFix>>): Pair<Long, List<DaemonFix>> {
    val value = state.readNonReactive()
    return if (value.cursorKey == cursorKey) {
      Pair(problem.id, fixesFromBackend)
    }
    else {
      prevValue
    }
  }
}
