/*
 * Click handler for the split button's primary action. Like ButtonPrimaryFixHandler, it applies
 * the problem's primary fix at the problem's offset and shares the alt-enter popup state.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.MutableState
import fleet.common.document.EditorEntity
import fleet.kernel.plugins.PluginScope
import noria.ui.events.HandlerScope

class SplitButtonPrimaryFixHandler(
  private val pluginScope: PluginScope,
  private val editorEntity: EditorEntity,
  private val fix: DaemonFix,
  private val problem: ProblemData,
  private val altEnterEntityState: MutableState<AltEnterEntity?>,
)
  : (HandlerScope) -> Unit {

  override fun invoke(handlerScope: HandlerScope) {
    // applyPrimaryFix is wrapped in a change started through the plugin scope, and the handler
    // scope argument is ignored.
    pluginScope.changeAsync {
      applyPrimaryFix(
        pluginScope = pluginScope,
        editorEntity = editorEntity,
        fix = fix,
        problemOffset = problem.offset,
        altEnterEntityState = altEnterEntityState
      )
    }
  }

}
