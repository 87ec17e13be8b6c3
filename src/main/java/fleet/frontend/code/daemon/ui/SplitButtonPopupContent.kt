/*
 * Composable popup content that shows the alt-enter popup for the entity held in the shared state,
 * in the given exclusivity group.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.rhizomedb.exists
import noria.NoriaContext

class SplitButtonPopupContent(
  private val altEnterEntityState: MutableState<AltEnterEntity?>,
  private val moreFixesPopupExclusivityGroupId: Int,
)
  : @Composable (NoriaContext) -> Unit {

  @Composable override fun invoke(noriaContext: NoriaContext) {
    noriaContext.run {
      altEnterEntityState.value?.let { daemonFixFetcher ->
        if (exists(daemonFixFetcher)) {
          altEnterPopup(
            daemonFixFetcher = daemonFixFetcher,
            experiment = true,
            popupExclusivityGroupId = moreFixesPopupExclusivityGroupId
          )
        }
      }
    }
  }

}
