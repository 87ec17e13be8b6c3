/*
 * Composable row content for a shortcuts bar with labels for next and previous problem, each
 * followed by its key shortcut when one is bound. Labels use the secondary text color and all text
 * uses the small style. Vertical padding is 6 dp throughout so the items stay aligned.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.model.FleetActionIds
import noria.ui.components.triggerToShortcut

internal val ShortcutsBarRowContent: @Composable RowScope.() -> Unit = {
    UiText(
      "Next Problem", color = theme[ThemeKeys.textSecondary], style = TextStyleKeys.small,
      modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 6.dp)
    )
    triggerToShortcut(FleetActionIds.NextProblem.id)?.let { shortcut ->
      UiText(shortcut,
           style = TextStyleKeys.small, modifier = Modifier.padding(end = 8.dp, top = 6.dp, bottom = 6.dp))
    }
    UiText(
      "Previous Problem", color = theme[ThemeKeys.textSecondary], style = TextStyleKeys.small,
      modifier = Modifier.padding(end = 4.dp, top = 6.dp, bottom = 6.dp)
    )
    triggerToShortcut(FleetActionIds.PrevProblem.id)?.let { shortcut ->
      UiText(shortcut, style = TextStyleKeys.small,
           modifier = Modifier.padding(end = 4.dp, top = 6.dp, bottom = 6.dp))
    }
}
