/* Stand-in for the host's smart-mode guard (fleet.frontend.smartMode): work that needs the indexes waits for none. */
package fleet.frontend.smartMode

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.canSmartModeBeTurnedOn
import fleet.common.smartMode.smartModeState

/** Runs [body]; while smart mode is still starting (indexing), shows the "unavailable" dialog instead and gives null. */
suspend fun <T> runOrShowDialogIfIndexing(title: String, body: suspend () -> T): T? {
  val state = smartModeState()
  if (state == SmartModeState.STARTING) {
    showSmartModeActionUnavailableDialog(title, canSmartModeBeTurnedOn(state))
    return null
  }
  return body()
}
