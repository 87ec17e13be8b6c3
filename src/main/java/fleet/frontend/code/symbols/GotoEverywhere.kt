package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.FeatureFlags
import fleet.frontend.ui.gotoPanel.gotoPanelHintLabel

import noria.NoriaContext
import noria.ui.components.Link

fun NoriaContext.NoResultsHint() {
  gotoPanelHintLabel {
    when (val state = smartModeState()) {
      SmartModeState.RUNNING -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
        UiText("No files or top-level symbols found.", color = theme[ThemeKeys.TextTertiary])
        Spacer(Modifier.height(4.dp))
        Row {
          UiText("Use\u00A0", color = theme[ThemeKeys.TextTertiary])
          Link("text search", onClick = {
            it.copy(gotoEverywhereMode = GotoEverywhereMode.TEXT).showGotoEverywhereUI(GotoPanelTab.TEXT)
          })
          if (FeatureFlags.embeddingSearch) {
            UiText(", ", color = theme[ThemeKeys.TextTertiary])
            Link("AI search", onClick = {
              it.copy(gotoEverywhereMode = GotoEverywhereMode.AI).showGotoEverywhereUI(GotoPanelTab.AI)
            })
          }
          UiText("\u00A0or\u00A0", color = theme[ThemeKeys.TextTertiary])
          Link("search all symbols", onClick = {
            it.copy(gotoEverywhereMode = GotoEverywhereMode.SYMBOLS).showGotoEverywhereUI(GotoPanelTab.SYMBOLS)
          })
          UiText(".", color = theme[ThemeKeys.TextTertiary])
        }
      }
      else -> {
        // Smart mode is not ready yet, so explain why the results may be incomplete
        gotoPanelHintLabel {
          RText("Be patient, loading data. Smart mode is ${state.readableName}")
          if (state == SmartModeState.INDEXING) {
            RText(" ")
            RAction({ ProgressIndicator(5.px, color = theme[ThemeKeys.AccentSecondary]); Spacer(16.px) })
          }
        }
      }
    }
  }
}
