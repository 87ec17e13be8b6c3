/*
 * Transaction body that deletes the given rename input fold entity from the database.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.ChangeScope

internal class DeleteRenameInputFold(private val entity: RenameInputFoldEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.delete(entity)
  }
}
