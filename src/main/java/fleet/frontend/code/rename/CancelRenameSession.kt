/*
 * Transaction body that cancels the rename session owning the given input fold entity.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.ChangeScope

internal class CancelRenameSession(private val entity: RenameInputFoldEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.cancelRename(entity.session)
  }
}
