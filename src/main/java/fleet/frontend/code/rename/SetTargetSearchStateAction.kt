/*
 * Sets a rename session's state to target search within a shared change, and returns null without
 * writing when the session entity no longer exists.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.takeIfExists

import fleet.kernel.SharedChangeScope

internal class SetTargetSearchStateAction(private val sessionEntity: RenameNewSessionEntity) : (SharedChangeScope) -> Unit? {
  override fun invoke(change: SharedChangeScope): Unit? {
    return sessionEntity.takeIfExists()?.let { session ->
      change.set(session, RenameNewSessionEntity.stateAttr, RenameSessionState.TARGET_SEARCH)
    }
  }
}
