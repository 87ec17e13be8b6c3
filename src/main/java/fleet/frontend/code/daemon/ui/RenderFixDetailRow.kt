/*
 * Renders the title row of a fix's detail view: the fix name, preceded by a back button and a 4.dp
 * gap when no fix was preselected.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.components.UiText
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.ActionGhostButton
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.CommonTrigger

internal class RenderFixDetailRow(private val altEnterState: AltEnterEntity, private val detailedFix: DaemonFix) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    val context = rowScope as NoriaContext
    // A preselected fix gets no back button. Otherwise the button fires ClosePopup and is kept out
    // of focus traversal by nonFocusable.
    if (altEnterState.preselectedFixToApply == null) {
      RTenterScope(context, 188)
      context.ActionGhostButton(trigger = CommonTrigger.ClosePopup, icon = IconKeys.arrowLeft, modifier = Modifier.nonFocusable())
      RTexitScope(context)
      RTenterScope(context, 189)
      context.Spacer(Modifier.width(4.dp))
      RTexitScope(context)
    }

    RTenterScope(context, 190)
    context.UiText(detailedFix.quickFix.name)
    RTexitScope(context)
  }
}
