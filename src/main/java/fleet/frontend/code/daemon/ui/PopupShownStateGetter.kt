/*
 * Tells a popup state whether it is shown, which is true only while the held AltEnterEntity is set
 * and still exists.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.MutableState
import com.jetbrains.rhizomedb.exists
import noria.ClosureContext

class PopupShownStateGetter(
  private val altEnterEntityState: MutableState<AltEnterEntity?>,
)
  : (ClosureContext) -> Boolean {

  override fun invoke(closureContext: ClosureContext): Boolean {
    return altEnterEntityState.value?.let { exists(it) } ?: false
  }

}
