/*
 * Renders a text-field dialog setting as an optional label above a text input, inside a full-width
 * column padded by altEnterDialogPadding. Edits go back to the caller through valueChanged as a
 * copied setting. Only setting and valueChanged are used; the other parameters are part of the
 * BackendControlRenderer override.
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
import fleet.protocol.code.daemon.DaemonApi

import noria.NoriaContext
import noria.ui.components.TextInput

internal class TextFieldRenderer(val setting: DaemonApi.DialogSetting.TextField) : BackendControlRenderer<DaemonApi.DialogSetting.TextField> {
  @Composable
  override fun NoriaContext.render(
    valueChanged: (DaemonApi.DialogSetting.TextField) -> Unit,
    altEnterState: AltEnterEntity,
    detailedFix: DaemonFix,
    isAlone: Boolean,
    enableSpeedSearch: Boolean,
  ) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = altEnterDialogPadding),
           propagateMinConstraints = true) {
      // When name is null, neither label nor spacer is emitted, so the input starts the column.
      setting.name?.let { name ->
        UiText(name)
        Spacer(modifier = Modifier.height(8.dp))
      }
      TextInput(value = setting.value,
                onChange = { newValue ->
                  // only report edits that actually change the stored value
                  if (newValue != setting.value) {
                    // The reported setting is a copy with only value replaced; this renderer's own
                    // setting is a val and is never changed here.
                    valueChanged(setting.copy(value = newValue))
                  }
                })
    }
  }
}
