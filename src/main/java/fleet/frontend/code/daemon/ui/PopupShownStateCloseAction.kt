/*
 * Close action that closes the alt-enter entity held in the shared state within the given change
 * scope, and does nothing when the state is null.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.MutableState
import com.jetbrains.rhizomedb.ChangeScope

class PopupShownStateCloseAction(
  private val altEnterEntityState: MutableState<AltEnterEntity?>,
)
  : (ChangeScope) -> Unit {

  override fun invoke(changeScope: ChangeScope) {
    altEnterEntityState.value?.let { entity: AltEnterEntity ->
      entity.close(changeScope)
      Unit
    }
  }

}
