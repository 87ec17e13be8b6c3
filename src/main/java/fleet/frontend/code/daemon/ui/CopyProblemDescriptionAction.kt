/*
 * Menu callback that, when run with an ActionContext, launches CopyProblemDescriptionSaga for the
 * stored problem as a saga in the plugin scope.
 */
package fleet.frontend.code.daemon.ui

import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.model.ActionContext

internal class CopyProblemDescriptionAction(private val pluginScope: PluginScope, private val problem: ProblemData) : Function1<ActionContext, Unit> {
  override fun invoke(ac: ActionContext) {
    pluginScope.saga(body = CopyProblemDescriptionSaga(ac, problem))
  }
}
