/*
 * Handles GoToTypeDefinition the same way as GoToSuperAction, but queries findTypeDefinition and
 * passes no code-vision id to showPlaces. The places service and last editor are required keys and
 * the target offset is optional. Their values are read with getValue only when the callback runs.
 */
package fleet.frontend.code.navigation

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.asEditor
import fleet.frontend.places.showPlaces
import fleet.frontend.user.currentUser
import fleet.kernel.plugins.PluginScope
import fleet.kernel.ref
import fleet.plugins.smartMode.frontend.api.smartModeCallback
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.EditorDataKeys
import noria.ui.components.editor.targetOffsetOrPrimaryCaret

class GoToTypeDefinitionAction(private val pluginScope: PluginScope) : (ActionBuilder) -> Presenter {
  override fun invoke(action: ActionBuilder): Presenter {
    action.shortcut(CommonTrigger.GoToTypeDefinition)
    val placesService = action.required(PlacesDataKeys.placesServiceEntityKey)
    val editor = action.required(FleetDataKeys.lastEditorEntity)
    val targetOffset = action.optional(EditorDataKeys.targetOffset)

    return action.smartModeCallback {
      val offsetAsOfStart = targetOffsetOrPrimaryCaret(getValue(targetOffset), getValue(editor).asEditor(false))
      pluginScope.showPlaces(getValue(editor), offsetAsOfStart) { documentLocation ->
        val api = getValue(placesService).api
        // The request is scoped to the current user through a reference, and deref yields the
        // result that the lambda returns to showPlaces.
        api.findTypeDefinition(documentLocation, currentUser().ref()).deref()
      }
    }
  }
}
