/*
 * Builds the action behind the show-tooltip shortcut. It requires the editor, its viewport and the
 * places service, and may read the keyboard modifiers. Performing it builds the hover data in the
 * scope's coroutine, then shows a tooltip for the editor.
 */
package fleet.frontend.code.daemon

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.code.navigation.PlacesDataKeys

import kotlinx.coroutines.launch

import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.components.editor.EditorDataKeys

val showTooltipActionBlock = { buildAction: ActionBuilder ->
  val editorEntityRequirement = buildAction.required(FleetDataKeys.editorEntity)
  val viewportRequirement = buildAction.required(EditorDataKeys.editorViewport)
  buildAction.required(PlacesDataKeys.placesServiceEntityKey)
  val pointerModifiersReq = buildAction.optional(CommonDataKeys.keyboardModifiers)
  buildAction.shortcut(CommonTrigger.ShowTooltip)

  buildAction.callback { val scope = this
    // Without modifiers in the context, an empty set is used, meaning no key is held.
    val pointerModifiers = scope.getValue(pointerModifiersReq) ?: PointerKeyboardModifiers(0)
    scope.coroutineScope.launch {
      val data = buildHoverData(
        editor = scope.getValue(editorEntityRequirement),
        editorViewport = scope.getValue(viewportRequirement),
        keyboardModifiers = pointerModifiers,
      )

      // A null result means nothing is shown.
      if (data != null) {
        tryShowTooltip(
          editor = scope.getValue(editorEntityRequirement),
          hoverData = data
        )
      }
    }
  }
}
