/*
 * Exposes the workspace navigation service as a derived data key, so actions can require it
 * alongside their own data. It comes from the weighted editor entity: the editor must exist, be
 * shared, and have a document code profile with a location. The single registered
 * WorkspaceNavigationApi service is then returned with the editor's focus layer index and weight.
 */
package fleet.frontend.code.navigation

import com.jetbrains.rhizomedb.exists

import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.document.getDocumentCodeProfile
import fleet.common.topology.Service
import fleet.common.topology.all
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.isShared

import noria.model.ActionContext
import noria.model.DerivedDataKey
import noria.model.FocusDataKey

object PlacesDataKeys {
  val placesServiceEntityKey: DerivedDataKey<Service<WorkspaceNavigationApi>> = object : DerivedDataKey<Service<WorkspaceNavigationApi>>() {
    // A missing, non-existent or unshared editor yields null, which the final elvis turns into an
    // empty list, so every rejected case ends empty.
    override fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<Service<WorkspaceNavigationApi>>> =
      FleetDataKeys.editorEntity.getWeighted(map)?.let { (editorEntity, focusLayerIndex, weight) ->
        if (editorEntity.exists() && editorEntity.isShared) {
          if (getDocumentCodeProfile(editorEntity.document)?.location != null) {
            val services = all(WorkspaceNavigationApi).toList()
            // at most one navigation service may be registered
            require(services.size <= 1) {
              "Collection contains more than one matching element: ${services[0]}, ${services[1]}"
            }
            services.singleOrNull()?.let {
              listOf(
                ActionContext.Data(
                  it,
                  focusLayerIndex,
                  weight
                )
              )
            } ?: emptyList()
          }
          else emptyList()
        }
        else null
      } ?: emptyList()
  }
}
