/*
 * Binds Cancel to clearing the current editor's parameter info state, and hides the action while
 * that editor has no parameter info component.
 */
package fleet.frontend.code.parameter

import com.jetbrains.rhizomedb.entities
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorComponentEntity
import fleet.kernel.saga
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter

internal val CloseParameterInfoAction: (ActionBuilder) -> Presenter = { action ->
  action.run {
    val editorEntity = action.required(FleetDataKeys.editorEntity)
    shortcut(CommonTrigger.Cancel)
    dynamic {
      val editor = getValue(editorEntity)
      if (EditorComponentEntity.editorAttr.entities(editor)
          .filterIsInstance<ParameterInfoEntity>()
          .isEmpty()) {
        setHidden(true)
      }
      else {
        callback {
          // Clearing runs as a saga on the editor, launched in the action's coroutine scope.
          coroutineScope.saga(editor) {
            clearParameterInfoStates(editor)
          }
        }
      }
    }
  }
}
