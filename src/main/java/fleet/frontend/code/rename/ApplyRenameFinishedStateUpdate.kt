/*
 * Sets a rename session's state to FINISHED within a shared change.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.takeIfExists
import fleet.kernel.SharedChangeScope

class ApplyRenameFinishedStateUpdate(private val sessionEntity: RenameNewSessionEntity) : (SharedChangeScope) -> Unit? {
  override fun invoke(shared: SharedChangeScope): Unit? {
    // A deleted session yields null instead of Unit, and nothing is written.
    val entity = sessionEntity.takeIfExists() ?: return null
    shared.set(entity, RenameNewSessionEntity.stateAttr, RenameSessionState.FINISHED)
    return Unit
  }
}
