/*
 * Builds the body of the "no files found" hint. It shows a tertiary-colored message, then a 4 dp
 * gap, then one of two lines chosen by the smart mode state. NoResultsHintLabel hosts this content
 * in a centered Column.
 */
package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.smartMode.SmartModeState
import fleet.compose.theme.getTheme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys

internal fun NoResultsHintColumn(smartModeState: SmartModeState): @Composable (ColumnScope) -> Unit = { column ->
  UiText("No files found.", color = getTheme().get(ThemeKeys.textTertiary))

  Spacer(Modifier.height(4.dp))

  when (smartModeState) {
    // Only STARTING shows the waiting notice. Every other state, including any added to the enum
    // later, falls to the link row.
    SmartModeState.STARTING -> UiText("Smart Mode is starting…", color = getTheme().get(ThemeKeys.textTertiary))
    else -> Row(content = NoResultsHintRow)
  }
}
