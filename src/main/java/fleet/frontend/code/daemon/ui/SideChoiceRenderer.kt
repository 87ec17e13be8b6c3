/*
 * Renders a SideChoice dialog setting as an optional label above a dropdown. The dropdown's items
 * are indices into the setting's choices. Picking one sends valueChanged a copy of the setting
 * with the new index, and the held setting is left unchanged.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.protocol.code.daemon.DaemonApi.DialogSetting
import noria.NoriaContext
import noria.ui.components.Dropdown

internal class SideChoiceRenderer(val setting: DialogSetting.SideChoice) : BackendControlRenderer<DialogSetting.SideChoice> {
  @Composable
  @Suppress("FunctionName")
  override fun NoriaContext.render(
    valueChanged: (DialogSetting.SideChoice) -> Unit,
    altEnterState: AltEnterEntity,
    detailedFix: DaemonFix,
    isAlone: Boolean,
    enableSpeedSearch: Boolean,
  ) {
    Column(Modifier.fillMaxWidth().padding(horizontal = altEnterDialogPadding)) {
      // The label and its spacer appear only when the setting has a non-null name.
      setting.name?.let {
        UiText(it)
        Spacer(Modifier.height(8.dp))
      }
      // Items and the current value are indices, and the label lambda maps each index back to its
      // choice text.
      Dropdown(
        setting.choices.indices.toList(),
        setting.value,
        { index -> setting.choices[index] },
      ) { value ->
        valueChanged(setting.copy(value = value))
      }
    }
  }
}
