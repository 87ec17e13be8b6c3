/*
 * Base view for a code vision element. render builds a modifier that collects action context,
 * attaches a focus requester and flips a boolean show state on context-menu clicks. Under that
 * modifier it renders a menu popup and the interline text, which share the focus requester, locate
 * function and collector. Subclasses supply textPresentation and onClick.
 */
package fleet.frontend.code.daemon.codeVision.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import fleet.common.settings.changeLocal
import fleet.compose.theme.components.contextMenuClickableModifier
import fleet.frontend.LocalPluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.model.ActionContext
import noria.remember
import noria.set
import noria.state
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.withModifier
import noria.ui.components.CloseablePopupScope

internal abstract class CodeVisionElementViewBase : CodeVisionElementView {

  @Composable
  override fun NoriaContext.render(locate: () -> Pair<Pair<Long, Int>, Long>) {
    // Both objects are passed to the popup and to the text content below, so they share one
    // requester and one collector.
    val focusRequester = remember { FocusRequester() }
    val actionContextCollector = remember { ActionContextCollector() }
    // Whether the context menu of this element is shown
    val showState = state { false }
    val pluginScope = LocalPluginScope.current
    val modifier = Modifier
      .actionContextCollector(actionContextCollector)
      .focusRequester(focusRequester)
      .contextMenuClickableModifier { showState.update { !it } }
    withModifier(modifier) {
      // the context menu (turning code vision off is DisableCodeVisionAction), then the label, whose click calls onClick
      CodeVisionMenuPopup(showState, pluginScope, this@CodeVisionElementViewBase, focusRequester, locate, actionContextCollector)(this)
      InterlineTextContent(this@CodeVisionElementViewBase, focusRequester, locate, actionContextCollector)(this)
    }
  }

  /** What the element's popup shows: its context menu. */
  @Composable
  fun renderPopupContent(
    context: CloseablePopupScope,
    focusRequester: FocusRequester,
    locate: () -> Pair<Pair<Long, Int>, Long>,
    actionContextCollector: ActionContextCollector,
  ) {
    // The menu gets the plugin scope looked up from the popup context and the popup's own show
    // state.
    CodeVisionMenuContent(context.getCurrent(LocalPluginScope), context.showState)(context)
  }

  abstract fun onClick(
    actionContext: ActionContext,
    offset: Long,
  )

  /**
   * For example, textPresentation "3 usages" gives "3 usages@" followed by the hash code.
   */
  override fun toString(): String = "$textPresentation@${hashCode()}"

  abstract val textPresentation: String
}
