/*
 * Runs a usages search from requirements supplied by the caller and read through the perform
 * scope. The work is launched as a coroutine, so invoke returns at once, and the results are shown
 * together with the optional code-vision id.
 */
package fleet.frontend.code.navigation

import andel.operation.CapturedOffset

import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.document.EditorEntity
import fleet.common.topology.Service
import fleet.frontend.editor.asEditor
import fleet.frontend.places.showPlaces
import fleet.frontend.user.currentUser
import fleet.kernel.plugins.PluginScope
import fleet.kernel.ref

import kotlinx.coroutines.launch

import noria.model.PerformScope
import noria.model.Requirement
import noria.ui.components.editor.targetOffsetOrPrimaryCaret

internal class UsagesCallback(
  private val targetOffset: Requirement<CapturedOffset?>,
  private val editor: Requirement<EditorEntity>,
  private val pluginScope: PluginScope,
  private val codeVisionId: Requirement<Pair<Long, Int>?>,
  private val placesService: Requirement<Service<WorkspaceNavigationApi>>,
) : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope) {
    performScope.coroutineScope.launch {
      // Unlike the definition action, the offset is resolved inside the coroutine, and no editor
      // mutation comes before the search.
      val captureTargetOffset = targetOffsetOrPrimaryCaret(performScope.getValue(targetOffset), performScope.getValue(editor).asEditor(false))
      // Each document location is queried for usages on behalf of the current user.
      pluginScope.showPlaces(performScope.getValue(editor), captureTargetOffset, performScope.getValue(codeVisionId), true, searchFor = { documentLocation ->
        performScope.getValue(placesService).api.findUsages(documentLocation, ref(currentUser())).deref()
      })
    }
  }
}
