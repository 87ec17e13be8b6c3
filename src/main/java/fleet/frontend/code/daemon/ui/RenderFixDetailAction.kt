/*
 * Delegates a fix's dialog rendering to renderDialog, pairing the dialog with a
 * DialogSettingAction that carries the shared settingDialogs cell and this dialog's index.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import fleet.protocol.code.daemon.DaemonApi
import noria.NoriaContext
import noria.StateCell

/**
 * Scroll content that renders the dialog of [detailedFix].
 */
internal class RenderFixDetailAction(
  private val dialogInfo: DaemonApi.DialogInfo,
  private val altEnterState: AltEnterEntity,
  private val detailedFix: DaemonFix?,
  private val enableSpeedSearch: Boolean,
  private val settingDialogs: StateCell<List<DaemonApi.DialogInfo>>,
  private val dialogIndex: Int?,
) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
    // A new DialogSettingAction is built on every invocation; a null dialogIndex or detailedFix is
    // passed through unchanged.
    context.renderDialog(dialogInfo,
                         altEnterState,
                         detailedFix,
                         enableSpeedSearch,
                         DialogSettingAction(settingDialogs, dialogIndex, dialogInfo))
  }
}
