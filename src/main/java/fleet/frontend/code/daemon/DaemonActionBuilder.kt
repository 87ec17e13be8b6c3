package fleet.frontend.code.daemon

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.code.navigation.PlacesDataKeys

import kotlinx.coroutines.launch

import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.components.editor.EditorDataKeys

val DaemonActionBuilder = { buildAction: ActionBuilder ->
  val editorEntityRequirement = buildAction.required(FleetDataKeys.editorEntity)
  val viewportRequirement = buildAction.required(EditorDataKeys.editorViewport)
  buildAction.required(PlacesDataKeys.placesServiceEntityKey)
  val pointerModifiersReq = buildAction.optional(CommonDataKeys.keyboardModifiers)
  buildAction.shortcut(CommonTrigger.ShowTooltip)

  buildAction.callback { scope ->
    val pointerModifiers = scope.getValue(pointerModifiersReq) ?: PointerKeyboardModifiers(0)
    scope.coroutineScope.launch {
      val data = buildHoverData(
        editorEntity = scope.getValue(editorEntityRequirement),
        editorViewport = scope.getValue(viewportRequirement),
        pointerModifiers = pointerModifiers,
      )

      if (data != null) {
        tryShowTooltip(
          editorEntity = scope.getValue(editorEntityRequirement),
          data = data
        )
      }
    }
  }
}
