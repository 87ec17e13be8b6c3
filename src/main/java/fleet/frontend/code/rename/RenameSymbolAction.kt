/*
 * Registers the rename-symbol action on the rename shortcut, requiring an editor model and editor
 * entity. In smart mode it offers a callback only when rename can start for that entity.
 */
package fleet.frontend.code.rename

import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.saga
import fleet.plugins.smartMode.frontend.api.smartModeDynamic
import noria.model.ActionRegistrar
import noria.model.CommonTrigger
import noria.model.components.editor.EditorDataKeys

internal object RenameSymbolAction : (ActionRegistrar) -> Unit {
  override fun invoke(actions: ActionRegistrar) {
    actions.action(RenameActionIds.Initiate.id, "Rename Symbol…") {
      shortcut(CommonTrigger.Rename)
      required(EditorDataKeys.editorModel)
      val editorEntityRequirement = required(FleetDataKeys.editorEntity)

      smartModeDynamic {
        if (renameCanBeStarted(getValue(editorEntityRequirement))) {
          callback {
            val editorEntity = getValue(editorEntityRequirement)
            // The rename runs in a saga bound to the editor entity, launched on the action's
            // coroutine scope.
            coroutineScope.saga(editorEntity) {
              startRenameIfAvailable(editorEntity, true)
            }
          }
        }
      }
    }
  }
}
