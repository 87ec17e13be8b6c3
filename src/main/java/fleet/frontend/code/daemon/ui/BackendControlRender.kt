/*
 * Renders the settings of a fix dialog and the rows of a target list for the code daemon UI.
 * renderSetting picks a renderer object from the setting's subtype and passes it the context,
 * change callback and dialog state unchanged. targetPresentationCell lays out one list row: an
 * icon or an empty slot, the main text, the container text, then the location text at the right. A
 * tooltip on the row repeats all three texts.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Trim
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.maybeWithTooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.icons.icon
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.presentation.TargetPresentation

import noria.NoriaContext
import noria.ui.withModifier
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.defaultListCell

@Composable
fun NoriaContext.renderSetting(
  setting: DaemonApi.DialogSetting,
  altEnterState: AltEnterEntity,
  detailedFix: DaemonFix,
  isAlone: Boolean,
  enableSpeedSearch: Boolean,
  settingChanged: (setting: DaemonApi.DialogSetting) -> Unit,
) {
  // The when is used as an expression, so it must cover every DialogSetting subtype; a new subtype
  // needs its own branch here before render can be called on it.
  when (setting) {
    is DaemonApi.DialogSetting.SideChoice -> SideChoiceRenderer(setting)
    is DaemonApi.DialogSetting.Checkbox -> CheckboxRenderer(setting)
    is DaemonApi.DialogSetting.TextField -> TextFieldRenderer(setting)
    is DaemonApi.DialogSetting.MainChoice -> MainChoiceRenderer(setting)
  }.render(
    context = this,
    settingChanged = settingChanged,
    altEnterState = altEnterState,
    detailedFix = detailedFix,
    isAlone = isAlone,
    enableSpeedSearch = enableSpeedSearch,
  )
}

@Composable
internal fun NoriaContext.targetPresentationCell(item: TargetPresentation, withIcons: Boolean, listItemOpts: ListItemOpts) {
  defaultListCell(listItemOpts, { opts: ListItemOpts -> itemCellColors(opts) }) { colors: ItemCellColors ->
    val presentationText = item.presentableText
    val tailText = item.containerText
    val rightText = item.locationText
    // Only the parts that are not null are joined, each with a single space, so text "foo",
    // container "bar" and no location give "foo bar".
    val tooltipText = buildString {
      append(presentationText)
      if (tailText != null) {
        append(" ")
        append(tailText)
      }
      if (rightText != null) {
        append(" ")
        append(rightText)
      }
    }

    withModifier(Modifier.padding(horizontal = 4.dp)) {
      maybeWithTooltip(tooltipText = tooltipText, maxWidth = fixItemTooltipMaxWidth) {
        Row {
          val icon = item.icon.icon()
          if (icon != null) {
            Icon(icon)
          }
          else if (withIcons) {
            // 16.dp is the standard icon size
            Spacer(Modifier.width(16.dp))
          }
          Spacer(Modifier.width(4.dp))
          UiText(presentationText, color = colors.text)
          // The weighted row takes up all the width that is left, which pushes the location text
          // to the right edge of the cell.
          Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            if (tailText != null) {
              Spacer(Modifier.width(4.dp))
              UiText(tailText, color = colors.secondaryText)
            }
          }
          Spacer(Modifier.width(4.dp))
          if (rightText != null) {
            Spacer(Modifier.width(4.dp))
            // Trim.Middle is used so that long location text can be shortened in the middle while
            // its start and end stay visible.
            UiText(rightText, textStyleKey = TextStyleKeys.default, color = colors.secondaryText, trim = Trim.Middle)
          }
        }
      }
    }
  }
}
