/*
 * Wires the FindUsages shortcut to a callback. The action reads the places service and last editor
 * as required data, and the target offset and code-vision id as optional data. It passes all four,
 * with the plugin scope, to UsagesCallback, which does the search.
 */
package fleet.frontend.code.navigation

import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.plugins.PluginScope
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.components.editor.EditorDataKeys

class FindUsagesAction(private val pluginScope: PluginScope) : (ActionBuilder) -> Presenter {
  override fun invoke(action: ActionBuilder): Presenter {
    action.shortcut(CommonTrigger.FindUsages)
    val placesService = action.required(PlacesDataKeys.placesServiceEntityKey)
    val editor = action.required(FleetDataKeys.lastEditorEntity)
    val targetOffset = action.optional(EditorDataKeys.targetOffset)
    val codeVisionId = action.optional(CodeNavigationDataKeys.codeVisionIdKey)

    return action.callback(UsagesCallback(targetOffset, editor, pluginScope, codeVisionId, placesService))
  }
}
