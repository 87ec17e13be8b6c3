/*
 * Registers the show parameter info action under its editor action id and display title.
 */
package fleet.frontend.code.parameter

import noria.model.ActionId
import noria.model.ActionRegistrar

internal val ShowParameterInfoRegistrar: (ActionRegistrar) -> Unit = { actions ->
  actions.run {
    action(ActionId("editor/show-parameter-info"), "Show Parameter Info") { ShowParameterInfoAction(this) }
  }
}
