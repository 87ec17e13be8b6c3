/*
 * Lays out one sentence of tertiary-colored text with two inline links. Their triggers come from
 * noResultsHintTextSearch and noResultsHintSmartMode.
 */
package fleet.frontend.code.symbols

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import fleet.compose.theme.getTheme
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import noria.ui.components.Link

internal val NoResultsHintRow: @Composable (RowScope) -> Unit = { row ->
  UiText("Use\u00A0", color = getTheme().get(ThemeKeys.textTertiary))

  Link(label = "text search", onTrigger = noResultsHintTextSearch)

  UiText("\u00A0or\u00A0", color = getTheme().get(ThemeKeys.textTertiary))

  Link(label = "enable Smart Mode", onTrigger = noResultsHintSmartMode)

  UiText(" to search symbols.", color = getTheme().get(ThemeKeys.textTertiary))
}
