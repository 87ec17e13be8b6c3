/*
 * Builds an action that, in smart mode, asks the navigation service to set the search scope of a
 * places view to the desired scope.
 */
package fleet.frontend.code.navigation

import fleet.frontend.ui.places.PlacesInteractiveDataKeys
import fleet.kernel.ref
import fleet.plugins.smartMode.frontend.api.smartModeCallback
import fleet.rpc.client.durable

import noria.model.ActionBuilder
import noria.model.Presenter

object SearchScopeAction : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    // All three values are required, and unlike GoToImplementationsAction no shortcut is bound.
    val placesService = builder.required(PlacesDataKeys.placesServiceEntityKey)
    val placesEntity = builder.required(PlacesInteractiveDataKeys.placesEntity)
    val desiredSearchScope = builder.required(PlacesInteractiveDataKeys.desiredSearchScope)
    return builder.smartModeCallback {
      durable {
        // The places entity is passed as a ref, not as the entity value itself.
        placesService.value.api.updateSearchScope(desiredSearchScope.value, placesEntity.value.ref())
      }
    }
  }
}
