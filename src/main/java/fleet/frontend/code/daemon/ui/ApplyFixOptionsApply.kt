/*
 * Applies a chosen fix's options inside a change scope, then hands off to enterDetailOrNextDialog,
 * which runs even when the entity no longer exists.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.protocol.code.daemon.DaemonApi

internal class ApplyFixOptionsApply(private val state: AltEnterEntity, private val fix: DaemonFix, private val intentionResult: DaemonApi.QuickFixResponse?) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    if (state.exists()) {
      changeScope.set(state, AltEnterEntity.fixConfirmedAttr, false)
      // A null response records an empty dialog list for the fix, and the confirmation flag is
      // reset first so the new settings must be confirmed again.
      changeScope.set(state, AltEnterEntity.currentFixSettingsAttr, state.currentFixSettings.put(fix, intentionResult?.dialogs.orEmpty()))
    }
    enterDetailOrNextDialog(changeScope, state, fix)
  }
}
