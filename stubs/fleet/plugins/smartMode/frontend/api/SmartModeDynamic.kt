/* Stand-in for the host's smart-mode presenters: the action applies only while smart mode runs. */
package fleet.plugins.smartMode.frontend.api

import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import noria.model.ActionBuilder
import noria.model.Presenter
import noria.model.PresenterScope

fun ActionBuilder.smartModeDynamic(body: PresenterScope.() -> Unit): Presenter =
  if (smartModeState() == SmartModeState.RUNNING) dynamic(body) else Presenter(null)
