/*
 * Composable row content for a tooltip that labels the apply-primary-quick-fix action. When that
 * trigger has a bound shortcut, it shows the shortcut after a 4 dp gap in tertiary text color;
 * with no shortcut only the label appears.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.model.CommonTrigger
import noria.ui.components.triggerToShortcut

internal val FixTooltipRowContent: @Composable RowScope.() -> Unit = {
  UiText("Apply Primary Quick Fix", color = theme[ThemeKeys.tooltipTextPrimary])
  triggerToShortcut(CommonTrigger.ApplyPrimaryQuickFix)?.let { shortcut ->
    Spacer(Modifier.width(4.dp))
    UiText(shortcut, color = theme[ThemeKeys.textTertiary])
  }
}
