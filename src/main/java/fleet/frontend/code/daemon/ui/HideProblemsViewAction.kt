package fleet.frontend.code.daemon.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

import com.jetbrains.rhizomedb.exists

import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.PluginScope

class HideProblemsViewAction(private val visibleState: MutableTransitionState<Boolean>, private val problemsViewEntity: ProblemsViewEntity?, private val pluginScope: PluginScope, private val animatedState: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    // Updates the animated state flag
    fun problemsViewCloseRequest(close: Boolean) {
      animatedState.value = close
    }

    problemsViewCloseRequest(false)
    // Only delete the problems view entity if the content is not visible and
    // the problems view entity exists and is marked as closing

    if (visibleState.currentState == false && problemsViewEntity != null && problemsViewEntity.exists() && problemsViewEntity.closing) {
      pluginScope.changeAsync {
        deleteProblemsView(problemsViewEntity)
      }
    }
  }
}
