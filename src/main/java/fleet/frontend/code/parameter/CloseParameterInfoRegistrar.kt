/*
 * Registers the close parameter info action under its editor action id and display title.
 */
package fleet.frontend.code.parameter

import noria.model.ActionId
import noria.model.ActionRegistrar

internal val CloseParameterInfoRegistrar: (ActionRegistrar) -> Unit = { actions ->
  actions.run {
    action(ActionId("editor/close-parameter-info"), "Close Parameter Info") { CloseParameterInfoAction(this) }
  }
}
