/*
 * Binds the go-to-implementations shortcut to an action that, once smart mode is ready, finds
 * where the last editor is pointed and shows the resulting places. The places come from asking the
 * workspace navigation service for sub-symbols of the chosen document location for the current
 * user.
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

internal class GoToImplementationsAction(private val pluginScope: PluginScope) : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    builder.shortcut(CommonTrigger.GoToImplementations)
    // The service and editor are required here, while the target offset and code vision id are
    // optional and may carry no value.
    val placesService = builder.required(PlacesDataKeys.placesServiceEntityKey)
    val editor = builder.required(FleetDataKeys.lastEditorEntity)
    val targetOffset = builder.optional(EditorDataKeys.targetOffset)
    val codeVisionId = builder.optional(CodeNavigationDataKeys.codeVisionIdKey)
    return builder.smartModeCallback {
      // The offset is computed only when the callback runs, not when the action is built, so it
      // reflects the editor at that moment.
      val offsetAsOfStart = targetOffsetOrPrimaryCaret(targetOffset.value, editor.value.asEditor(false))
      // The lambda is handed each document location and returns the service's sub-symbol result
      // after deref.
      showPlaces(pluginScope, editor.value, offsetAsOfStart, codeVisionId.value) { documentLocation ->
        placesService.value.api.findSubSymbols(documentLocation, currentUser().ref()).deref()
      }
    }
  }
}
