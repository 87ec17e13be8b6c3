/*
 * Shows a code-vision entry's menu as a closeable popup while showState is true. Closing the popup
 * sets showState to false. The entry view renders the content, given the focus requester, the
 * entry's location and the collector of the action context.
 */
package fleet.frontend.code.daemon.codeVision.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

import fleet.kernel.plugins.PluginScope

import kotlin.Pair

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.withCloseablePopup
import noria.ui.core.ActionContextCollector

internal class CodeVisionMenuPopup(
  private val showState: StateCell<Boolean>,
  private val pluginScope: PluginScope,
  private val view: CodeVisionElementViewBase,
  private val focusRequester: FocusRequester,
  private val locate: () -> Pair<Pair<Long, Int>, Long>,
  private val actionContextCollector: ActionContextCollector,
) : @Composable (NoriaContext) -> Unit {

  @Composable override fun invoke(context: NoriaContext) {
    context.withCloseablePopup(
      showState,
      {
        showState.value = false
      },
    ) {
      view.renderPopupContent(this, focusRequester, locate, actionContextCollector)
    }
  }
}
