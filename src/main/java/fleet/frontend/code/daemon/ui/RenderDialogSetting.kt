/*
 * Renders one dialog setting and then asks for focus in a background effect. Changes reported by
 * renderSetting are forwarded to onSettingChange together with settingIndex, so the owner can tell
 * which setting in its list changed.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.protocol.code.daemon.DaemonApi
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class RenderDialogSetting(
  private val setting: DaemonApi.DialogSetting,
  private val altEnterState: AltEnterEntity,
  private val detailedFix: DaemonFix,
  private val isAlone: Boolean,
  private val enableSpeedSearch: Boolean,
  private val onSettingChange: (Int, DaemonApi.DialogSetting) -> Unit,
  private val settingIndex: Int,
  private val focusRequester: FocusRequester?
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(columnScope: ColumnScope) {
    val context = columnScope as NoriaContext
    RTenterScope(context, 201)
    context.renderSetting(setting, altEnterState, detailedFix, isAlone, enableSpeedSearch, { changedSetting: DaemonApi.DialogSetting -> onSettingChange(settingIndex, changedSetting) })
    RTexitScope(context)
    RTenterScope(context, 202)
    // The effect is keyed on setting; with a null focusRequester it requests nothing.
    context.LaunchedBackgroundEffect(setting) {
      focusRequester?.requestFocus()
    }
    RTexitScope(context)
  }
}
