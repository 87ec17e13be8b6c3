/*
 * Builds the context menu for one problem: a single "Copy Problem Description" entry whose
 * callback is a CopyProblemDescriptionAction with the same plugin scope and problem, so copying
 * happens only when the entry is chosen.
 */
package fleet.frontend.code.daemon.ui

import fleet.compose.theme.components.MenuItem
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ActionContext

internal class CopyProblemDescriptionMenu(private val pluginScope: PluginScope, private val problem: ProblemData) : Function2<NoriaContext, ActionContext, List<MenuItem>> {
  override fun invoke(context: NoriaContext, actionContext: ActionContext): List<MenuItem> {
    return listOf(MenuItem.Action("Copy Problem Description", callback = CopyProblemDescriptionAction(pluginScope, problem)))
  }
}
