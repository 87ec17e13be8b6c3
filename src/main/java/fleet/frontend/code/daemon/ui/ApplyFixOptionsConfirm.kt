/*
 * Marks the fix as confirmed on the alt-enter entity, and does nothing if that entity has been
 * removed.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

internal class ApplyFixOptionsConfirm(private val state: AltEnterEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    if (state.exists()) {
      changeScope.set(state, AltEnterEntity.fixConfirmedAttr, true)
    }
  }
}
