/*
 * Saga body launched by CopyProblemDescriptionAction: it reads the window manager from the action
 * context and passes it, with the problem's description text, to putToClipboard.
 */
package fleet.frontend.code.daemon.ui

import fleet.frontend.actions.windowManager
import fleet.frontend.clipboard.putToClipboard
import kotlinx.coroutines.CoroutineScope
import noria.model.ActionContext

internal class CopyProblemDescriptionSaga(private val ac: ActionContext, private val problem: ProblemData) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val windowManager = ac.windowManager
    putToClipboard(windowManager, problem.description)
  }
}
