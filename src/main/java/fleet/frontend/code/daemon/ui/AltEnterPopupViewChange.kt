/*
 * Picks one asynchronous change for the alt-enter popup entity and reports whether it scheduled
 * one. The branches are checked in order. A preselected fix whose settingDialogsIndices is zero
 * starts the setting-dialog change. A selected detail that is not yet confirmed gets confirmed.
 * Anything else gets the default change.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.exists
import fleet.kernel.plugins.ContributionScope

internal class AltEnterPopupViewChange(
    private val popupEntity: AltEnterEntity,
    private val scope: ContributionScope,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // A deleted entity schedules nothing.
        if (!popupEntity.exists()) return false

        if (popupEntity.preselectedFixToApply != null && popupEntity.settingDialogsIndices == null) {
            // Preselected fix without setting dialog indices: nothing to change
        } else if (popupEntity.preselectedFixToApply != null && popupEntity.settingDialogsIndices != null && popupEntity.settingDialogsIndices == 0) {
            scope.contributorScope.changeAsync(AltEnterSettingDialogChange(popupEntity))
            return true
        } else if (popupEntity.isDetailSelected() && !popupEntity.fixConfirmed) {
            scope.contributorScope.changeAsync(AltEnterDetailConfirmChange(popupEntity))
            return true
        } else {
            scope.contributorScope.changeAsync(AltEnterDefaultChange(popupEntity))
            return true
        }

        // Reached only when a fix is preselected and settingDialogsIndices is null.
        return false
    }
}
