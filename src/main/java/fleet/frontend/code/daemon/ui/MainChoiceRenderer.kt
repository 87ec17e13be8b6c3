/*
 * Shows a MainChoice dialog setting as a list of its choices, with an optional title above it. The
 * list selection starts from the setting's current value set. A reactive cell reports each cursor
 * move back through valueChanged as a copy of the setting.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.frontend.LocalPluginScope
import fleet.protocol.code.daemon.DaemonApi
import kotlinx.collections.immutable.toPersistentHashSet
import noria.NoriaContext
import noria.cell
import noria.memo
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listCursor
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import kotlin.collections.firstOrNull
import kotlin.collections.setOfNotNull

internal class MainChoiceRenderer(val setting: DaemonApi.DialogSetting.MainChoice) : BackendControlRenderer<DaemonApi.DialogSetting.MainChoice> {
  @Composable
  override fun NoriaContext.render(
    valueChanged: (DaemonApi.DialogSetting.MainChoice) -> Unit,
    altEnterState: AltEnterEntity,
    detailedFix: DaemonFix,
    isAlone: Boolean,
    enableSpeedSearch: Boolean,
  ) = Column {
    setting.name?.let { name ->
      Column(modifier = Modifier.padding(altEnterDialogPadding, 0.dp)) {
        UiText(name)
        Spacer(Modifier.height(8.dp))
      }
    }

    // The cursor starts on the first element of the value set, and the whole set seeds the
    // selection.
    val selectionState = defaultListState(setting.value.firstOrNull(), setting.value.toPersistentHashSet())
    val choices = setting.choices
    // Computed once over all choices and passed to every row's cell.
    val withIcons = setting.choices.any { it.icon != null }
    val pluginScope = LocalPluginScope.current

    // When the setting is alone, the list takes focus and selection follows focus; canBeEmpty
    // allows having no selected item.
    val model = listModel(
      choices.size, state = selectionState, options = ListViewOptions(
      selectionFollowsFocus = isAlone,
      canBeEmpty = true,
      focused = isAlone,
      speedSearch = run {
        // Speed search appears only when requested and there are at least two choices to filter.
        if (enableSpeedSearch && setting.choices.size > 1) SpeedSearchOptions.Default(
          searchIconSpace = PaddingValues(horizontal = 4.dp)
        )
        else SpeedSearchOptions.None
      },
      edgeSpacers = PaddingValues(vertical = 8.dp),
      itemSpacing = defaultListItemSpacing(),
    ), onAction = choiceListItemAction(valueChanged, setting, pluginScope, altEnterState, detailedFix)
    ) { itemIndex ->
      val choice = choices[itemIndex]
      // The id appends the index so choices with equal text still differ. For example, "foo" at 0
      // and 1 gives "foo0" and "foo1". The search text also matches on the container text, if
      // there is one.
      ListItem(
        id = choice.presentableText + itemIndex,
        item = itemIndex,
        searchText = choice.presentableText + (choice.containerText ?: ""),
        content = {
          targetPresentationCell(choice, withIcons, it)
        }
      )
    }

    cell {
      // The cursor item is the choice index, so the reported value is a set of that index, or an
      // empty set when there is no cursor.
      val cursor = memo { listCursor(model)?.item }
      valueChanged(setting.copy(value = setOfNotNull(cursor)))
    }

    listView(model, scrollToCursor = true)
  }

}
