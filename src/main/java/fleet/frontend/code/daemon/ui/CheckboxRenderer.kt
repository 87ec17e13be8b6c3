/*
 * Renders a checkbox dialog setting by showing the setting's value and its optional name as the
 * label. Each toggle reports a copy of the setting with the new value through valueChanged, and
 * the setting itself is left unchanged.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import fleet.compose.theme.components.checkbox.Checkbox
import fleet.compose.theme.components.UiText
import fleet.compose.theme.LocalContentColor
import fleet.protocol.code.daemon.DaemonApi

import noria.NoriaContext

internal class CheckboxRenderer(val setting: DaemonApi.DialogSetting.Checkbox) : BackendControlRenderer<DaemonApi.DialogSetting.Checkbox> {
  @Composable
  override fun NoriaContext.render(
    valueChanged: (DaemonApi.DialogSetting.Checkbox) -> Unit,
    altEnterState: AltEnterEntity,
    detailedFix: DaemonFix,
    isAlone: Boolean,
    enableSpeedSearch: Boolean,
  ) {
    val checked = setting.value
    // With no name, label stays null and the checkbox is drawn without content.
    val label: (@Composable NoriaContext.() -> Unit)? = setting.name?.let {
      { UiText(it, LocalContentColor.current) }
    }
    Checkbox(
      checked = checked,
      onCheckedChange = {
        valueChanged(setting.copy(value = it))
      },
      modifier = Modifier.padding(horizontal = altEnterDialogPadding),
      content = label
    )
  }
}
