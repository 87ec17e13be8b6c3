/* Stand-in for the host's smart-mode presenters: an action whose callback needs smart mode. */
package fleet.plugins.smartMode.frontend.api

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.canSmartModeBeTurnedOn
import fleet.common.smartMode.smartModeState
import fleet.frontend.smartMode.showSmartModeActionUnavailableDialog
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.PerformScope
import noria.model.Presenter
/** Performing it runs [body] in the action's coroutine scope while smart mode runs; else it says that smart mode is needed. */
fun ActionBuilder.smartModeCallback(body: suspend PerformScope.() -> Unit): Presenter = callback {
  val state = smartModeState()
  if (state == SmartModeState.RUNNING) coroutineScope.launch { body() }
  else showSmartModeActionUnavailableDialog("This action needs smart mode", canSmartModeBeTurnedOn(state))
}
