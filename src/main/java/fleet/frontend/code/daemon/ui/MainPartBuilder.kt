/*
 * Renders the body of a quick-fix popup for one AltEnterEntity, in one of two modes. If the entry
 * selected for detail has settings, it shows only that fix's settings group. Otherwise it builds a
 * list of the quick fixes and mirrors the list cursor into the shared cursorFix cell. It also
 * schedules an insertion fetch for the fix under the cursor, then arranges the description, a
 * spacer and the list with LayoutPolicy.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.produceCell
import fleet.compose.theme.components.defaultIconSize
import fleet.compose.theme.components.progressIndicators.CompoundProgressIndicator
import fleet.compose.theme.components.progressIndicators.NoriaCompoundProgressIndicator
import fleet.frontend.localPluginScope
import fleet.frontend.ui.db.durableState
import noria.NoriaContext
import noria.StateCell
import noria.ui.components.list.ListViewLayoutStrategy
import noria.ui.components.list.ListState
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listCursor
import noria.ui.components.list.listModel

/**
 * cursorFix is owned by the caller; this builder writes the fix under the list cursor into it, or
 * null when there is none.
 */
internal class MainPartBuilder(
  private val altEnterState: AltEnterEntity,
  private val progressIndicator: CompoundProgressIndicator,
  private val enableSpeedSearch: Boolean,
  private val withSpeedSearch: Boolean,
  private val cursorFix: StateCell<DaemonFix?>,
) {
  @Composable
  operator fun NoriaContext.invoke() {
    // The settings mode needs both a non-null selectedIndexForDetail and a fix that has settings;
    // the early return skips building the list.
    if (altEnterState.selectedIndexForDetail != null && fixHasSettings(altEnterState, altEnterState.quickFixes[altEnterState.selectedIndexForDetail!!])) {
      Box(Modifier.focusGroup()) {
        FixSettingsGroup(altEnterState, progressIndicator, enableSpeedSearch)
      }
      return
    }
    val pluginScope = localPluginScope.current
    // Rows are keyed by quickFix.name, and the list state is stored durably against altEnterState
    // under the "altEnterState" key.
    val model = listModel(
      items = altEnterState.quickFixes,
      fastKey = { it.quickFix.name },
      state = durableState(altEnterState, "altEnterState") { ListState() },
      options = ListViewOptions(
        showScrollbar = true,
        showFooterHeader = true,
        requestFocus = true,
        multiSelection = false,
        speedSearchOptions = if (withSpeedSearch) SpeedSearchOptions.Default(padding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) else SpeedSearchOptions.None,
        strategy = ListViewLayoutStrategy.EagerCompleteExpensive,
        itemSpacing = defaultListItemSpacing(),
      ),
      modelSettings = ListModelSettings(pluginScope, altEnterState),
      key = { it.quickFix.name },
    ) { item, itemOpts ->

      Row {
        // the settings icon is drawn at three quarters of the default icon size
        val iconSize = defaultIconSize.let { DpSize(width = it.width * 3 / 4, height = it.height * 3 / 4) }
        renderFixesItem(
          item,
          itemOpts,
          altEnterState,
          iconSize,
          OpenFixSettings(pluginScope, altEnterState)
        )

        // The weighted spacer takes the leftover row width, so the fixed gap below sits at the
        // row's end.
        Spacer(Modifier.weight(1f))
        // The gap shrinks by the reduced icon width; for a 16dp default icon that is 12dp.
        Spacer(Modifier.width(popupPreferredGapSize - iconSize.width))
      }
    }

    val cursor = model.listCursor()
    val cursorItem = cursor?.item
    // The block writes the cursor item into cursorFix and returns it, so itemToFetch is that same
    // item or null.
    val itemToFetch = produceCell(arrayOf<Any?>(cursorItem), cursorItem) {
      cursorFix.update { cursorItem }
      cursorItem
    }.read()
    if (itemToFetch != null) {
      // The constructor's progressIndicator must be a NoriaCompoundProgressIndicator, or this cast
      // throws. The last argument is whether insertions are already stored for the fix without its
      // settings.
      scheduleFetchInsertionForQuickFix(
        altEnterState,
        itemToFetch,
        altEnterState.currentFixSettings[itemToFetch],
        progressIndicator as NoriaCompoundProgressIndicator,
        altEnterState.fetchedInsertions[itemToFetch.withoutSettings()] != null
      )
    }

    // The slots are passed to LayoutPolicy in this order: description, spacer, list.
    Layout(
      listOf<@Composable NoriaContext.() -> Unit>(
        { DescriptionSlot(altEnterState) },
        { SpacerSlot() },
        { ListSlot(model) },
      ),
      MultiContentMeasurePolicy(LayoutPolicy)
    )
  }
}
