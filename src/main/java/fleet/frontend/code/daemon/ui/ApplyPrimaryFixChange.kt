/*
 * Closes the editor's popups and stores the chosen fix's dialogs in the alt-enter entity's fix
 * settings, all in one database change. It then resets the detail selection to 0 and clears
 * confirmation, so the fix starts unconfirmed.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.closeAllPopups
import fleet.protocol.code.daemon.DaemonApi

internal class ApplyPrimaryFixChange(
  private val editorEntity: EditorEntity,
  private val newAltEnter: AltEnterEntity,
  private val fix: DaemonFix,
  private val intentionResult: DaemonApi.QuickFixResponse?,
  ) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.closeAllPopups(editorEntity)

    val settings = newAltEnter.currentFixSettings.put(fix, intentionResult?.dialogs.orEmpty())
    change[newAltEnter, AltEnterEntity.currentFixSettingsAttr] = settings
    // The dialog index points at the first settings dialog only when the fix has dialogs; null
    // means there is none to step through.
    change[newAltEnter, AltEnterEntity.settingDialogsIndicesAttr] = if (settings[fix].orEmpty().isNotEmpty()) 0 else null

    change[newAltEnter, AltEnterEntity.selectedIndexForDetailAttr] = 0
    change[newAltEnter, AltEnterEntity.fixConfirmedAttr] = false
  }
}
