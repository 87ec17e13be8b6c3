/*
 * Composes one quick-fix row from left to right: the fix's tooltip text, an optional mapped icon,
 * a flexible gap and the trailing settings slot. The cached insertion result is looked up per fix
 * and its current settings. That result is passed to FixesItemIconScope, and once it is present it
 * also tags the slot with test data.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.frontend.icons.iconMap

import noria.ui.components.list.ListItemOpts
import noria.ui.core.testData
import noria.ui.withModifier

internal class FixesItemRowContent(
    private val fix: DaemonFix,
    private val colors: ItemCellColors,
    private val altEnterState: AltEnterEntity,
    private val opts: ListItemOpts,
    private val iconSize: DpSize,
    private val changeCardAction: (DaemonFix) -> Unit,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(rowScope: RowScope) {
    with(rowScope) {
      withModifier(Modifier.padding(bottom = 1.dp)) { FixTooltipContent(fix, colors).invoke(this) }
      // The icon and its leading spacer are drawn only when the fix names an icon and iconMap has
      // a key for it.
      fix.quickFix.icon?.let { icon ->
        iconMap[icon]?.let { iconKey ->
          Spacer(Modifier.width(4.dp))
          Icon(iconKey)
        }
      }

      // The weighted spacer takes all leftover width, pushing the trailing slot to the row's end.
      Spacer(Modifier.weight(1f))

      // The key combines the fix with its current settings, so each settings choice has its own
      // cache entry. A missing entry, or one without a successful result, gives null.
      val cachedResponse =
        altEnterState.fetchedInsertions[fix.withSettings(altEnterState.currentFixSettings[fix])]?.lastSuccessfulResult

      withModifier(
        if (cachedResponse != null)
          Modifier.testData(altEnterTestResultReadyKey, Unit)
        else Modifier,
      ) { FixesItemIconScope(cachedResponse, opts, iconSize, changeCardAction, fix).invoke(this) }
    }
  }
}
