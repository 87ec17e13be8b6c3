/*
 * Stand-in for the host's smart-mode callbacks: the action's body runs as a coroutine while smart
 * mode runs; otherwise the host's dialog tells that the action needs smart mode.
 */
package fleet.plugins.smartMode.frontend.api

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.canSmartModeBeTurnedOn
import fleet.common.smartMode.smartModeState
import fleet.frontend.smartMode.showSmartModeActionUnavailableDialog
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.PerformScope
import noria.model.Presenter

fun ActionBuilder.smartModeCallback(body: suspend PerformScope.() -> Unit): Presenter = callback {
  val state = smartModeState()
  if (state == SmartModeState.RUNNING) coroutineScope.launch { body() }
  else showSmartModeActionUnavailableDialog("This action needs smart mode", canSmartModeBeTurnedOn(state))
}
