/*
 * Cancels a rename session as a database change, given a ChangeScope, and does nothing if the
 * session entity no longer exists.
 */
package fleet.frontend.code.rename.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.frontend.code.rename.RenameNewSessionEntity
import fleet.frontend.code.rename.cancelRename

internal class CancelRenameSession(
  private val sessionEntity: RenameNewSessionEntity,
) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope) {
    if (sessionEntity.exists()) {
      changeScope.cancelRename(sessionEntity)
    }
  }
}
