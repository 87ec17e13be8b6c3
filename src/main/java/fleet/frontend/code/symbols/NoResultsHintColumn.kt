package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.smartMode.SmartModeState
import fleet.compose.theme.getTheme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys

internal class NoResultsHintColumn(private val smartModeState: SmartModeState) : (ColumnScope) -> Unit {
  override fun invoke(column: ColumnScope) {
    column.UiText("No files found.", color = column.getTheme().get(ThemeKeys.textTertiary))

    column.Spacer(Modifier.height(4.dp))

    when (smartModeState) {
      SmartModeState.STARTING -> column.UiText("Smart Mode is starting…", color = column.getTheme().get(ThemeKeys.textTertiary))
      else -> column.Row(content = NoResultsHintRow)
    }
  }
}
