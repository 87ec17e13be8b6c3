/*
 * Builds the optimize-imports action by binding its shortcut and requiring an editor entity, then,
 * in a smart-mode-aware dynamic presenter, offering a callback only when the editor's document is
 * writable.
 */
package fleet.frontend.code.formatter.api

import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.saga
import fleet.plugins.smartMode.frontend.api.smartModeDynamic
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter

internal object OptimizeImportsAction : (ActionBuilder) -> Presenter {
  override fun invoke(actionBuilder: ActionBuilder): Presenter {
    actionBuilder.shortcut(CommonTrigger.OptimizeImports)
    val editorEntityRef = actionBuilder.required(FleetDataKeys.editorEntity)
    return actionBuilder.smartModeDynamic {
      val editorEntity = getValue(editorEntityRef)
      if (editorEntity.document.writable) {
        callback {
          // Runs optimizeImports as a saga on the presenter's coroutine scope, passing the editor
          // entity to saga.
          coroutineScope.saga(editorEntity) { optimizeImports(editorEntity) }
        }
      }
    }
  }
}
