/*
 * Registers the editor/show-expression-type action, bound to the ShowExpressionType trigger, which
 * needs the current editor entity and runs performShowExpressionType on it through a smart-mode
 * callback.
 */
package fleet.frontend.code.elementInfo

import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.withEntities
import fleet.plugins.smartMode.frontend.api.smartModeCallback
import noria.model.ActionId
import noria.model.ActionRegistrar
import noria.model.CommonTrigger

internal object ShowExpressionTypeAction : (ActionRegistrar) -> Unit {
  override fun invoke(actions: ActionRegistrar) {
    actions.action(ActionId("editor/show-expression-type"), "Show Expression Type") {
      // The editor is only declared as required here; its value is read later, when the callback
      // runs.
      val editor = required(FleetDataKeys.editorEntity)
      shortcut(CommonTrigger.ShowExpressionType)
      smartModeCallback {
        val editorValue = editor.value
        withEntities(editorValue) {
          performShowExpressionType(editorValue)
        }
      }
    }
  }
}

/**
 * Same singleton seen as an ActionRegistrar receiver lambda, so the registrar can call it as an
 * extension.
 */
internal val expressionTypeActions: ActionRegistrar.() -> Unit = ShowExpressionTypeAction
