/*
 * Renders the completion list's Smart Mode footer hint: an icon, a fixed gap and text chosen by
 * the smart-mode state. It also wraps this as row content that reads the Noria context from the
 * composition local.
 */
package fleet.frontend.code.completion.ui

import noria.LocalNoriaContext
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.smartMode.SmartModeState
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.icons.IconKeys
import noria.NoriaContext
import noria.ui.components.Link

@Composable
internal fun NoriaContext.SmartModeHintRow(smartModeState: SmartModeState) {
  Row {
    // The icon's "icon" color slot is tinted with the primary text color.
    Icon(IconKeys.SmartMode, colors = mapOf("icon" to theme[ThemeKeys.textPrimary]))
    Spacer(Modifier.width(4.dp))
    // Only STOPPED shows the enable link; every other state shows the starting message.
    when (smartModeState) {
      SmartModeState.STOPPED -> {
        Link("Enable Smart Mode") {
        }
        UiText(" for project-aware completion", color = theme[ThemeKeys.textSecondary])
      }
      else -> {
        UiText("Smart Mode is starting…", color = theme[ThemeKeys.textSecondary])
      }
    }
  }
}

/** The smart-mode hint of the list's footer. */
internal fun smartModeHintContent(smartModeState: SmartModeState): @Composable RowScope.() -> Unit = {
  LocalNoriaContext.current.SmartModeHintRow(smartModeState)
}
