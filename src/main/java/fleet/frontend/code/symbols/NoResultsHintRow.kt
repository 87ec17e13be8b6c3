package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.getTheme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import noria.ui.components.Link

internal object NoResultsHintRow : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    row.UiText("Use\u00A0", color = row.getTheme().get(ThemeKeys.textTertiary))

    row.Link(label = "text search", onTrigger = noResultsHintTextSearch)

    row.UiText("\u00A0or\u00A0", color = row.getTheme().get(ThemeKeys.textTertiary))

    row.Link(label = "enable Smart Mode", onTrigger = noResultsHintSmartMode)

    row.UiText(" to search symbols.", color = row.getTheme().get(ThemeKeys.textTertiary))
  }
}
