/*
 * A shared-change step that sets a rename session's state to usage search.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.takeIfExists
import fleet.kernel.SharedChangeScope

internal class SetUsagesSearchState(private val sessionEntity: RenameNewSessionEntity) : (SharedChangeScope) -> Unit? {
  override fun invoke(shared: SharedChangeScope): Unit? {
    // A null result means the session entity no longer exists and nothing was changed; Unit means
    // the state was set.
    val session = sessionEntity.takeIfExists() ?: return null
    shared.set(session, RenameNewSessionEntity.stateAttr, RenameSessionState.USAGES_SEARCH)
    return Unit
  }

}
