/*
 * Binds the ShowParameterInfo shortcut to showing parameter info for the current editor through
 * smartModeCallback, without the autoPopup flag that the typing job passes.
 */
package fleet.frontend.code.parameter

import fleet.frontend.actions.FleetDataKeys
import fleet.plugins.smartMode.frontend.api.smartModeCallback
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter

internal val ShowParameterInfoAction: (ActionBuilder) -> Presenter = { action ->
  action.run {
    shortcut(CommonTrigger.ShowParameterInfo)
    val editorEntity = required(FleetDataKeys.editorEntity)
    smartModeCallback {
      performShowParameterInfo(getValue(editorEntity))
    }
  }
}
