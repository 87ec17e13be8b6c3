/*
 * Moves a rename session to the target found state in a shared change, and yields null with no
 * write if the session entity is gone.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.takeIfExists

import fleet.kernel.SharedChangeScope

internal class SetTargetFoundStateAction(private val sessionEntity: RenameNewSessionEntity) : (SharedChangeScope) -> Unit? {
  override fun invoke(change: SharedChangeScope): Unit? {
    return sessionEntity.takeIfExists()?.let { session ->
      change.set(session, RenameNewSessionEntity.stateAttr, RenameSessionState.TARGET_FOUND)
    }
  }
}
