/*
 * Builds the go-to-definition action by binding the follow-hyperlink shortcut, declaring the data
 * it reads and returning a callback. When run, the callback passes the event on if Alt is held.
 * Otherwise it fixes the target offset, applies a navigation mutation to the editor model, waits
 * for it, and shows places the places service finds as definitions for the current user.
 */
package fleet.frontend.code.navigation

import androidx.compose.ui.input.pointer.isAltPressed

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.asEditor
import fleet.frontend.places.showPlaces
import fleet.frontend.user.currentUser
import fleet.kernel.plugins.PluginScope
import fleet.kernel.ref

import kotlinx.coroutines.launch

import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.EditorDataKeys
import noria.ui.components.editor.targetOffsetOrPrimaryCaret

class DefinitionActionBuilder(
  private val pluginScope: PluginScope,
) : (ActionBuilder) -> Presenter {
  override fun invoke(action: ActionBuilder): Presenter {
    action.shortcut(CommonTrigger.FollowHyperLink)
    // The window value is never read, so requiring it only gates when the action is available.
    action.required(FleetDataKeys.window)
    val placesService = action.required(PlacesDataKeys.placesServiceEntityKey)
    val editor = action.required(FleetDataKeys.lastEditorEntity)
    val targetOffset = action.optional(EditorDataKeys.targetOffset)
    val editorModel = action.required(EditorDataKeys.editorModel)
    val keyboardModifiers = action.optional(CommonDataKeys.keyboardModifiers)
    return action.callback { val performScope = this
      // Missing modifiers count as no Alt, so the definition lookup runs.
      if (performScope.getValue(keyboardModifiers)?.isAltPressed == true) {
        performScope.propagate()
      }
      else {
        // This is resolved before launching, so the offset reflects the editor when the action
        // fires, not when the coroutine runs.
        val captureTargetOffset = targetOffsetOrPrimaryCaret(performScope.getValue(targetOffset), performScope.getValue(editor).asEditor(false))
        performScope.coroutineScope.launch {
          val positioned = performScope.getValue(editorModel).mutate(NavigationOffsetMutation(captureTargetOffset))
          // Waiting here keeps the place search from starting before the navigation mutation
          // completes.
          positioned.join()
          pluginScope.showPlaces(performScope.getValue(editor), captureTargetOffset, searchFor = { documentLocation ->
            performScope.getValue(placesService).api.findDefinition(documentLocation, ref(currentUser())).deref()
          })
        }
      }
    }
  }
}
