/*
 * Shared-change callback that deletes the rename session entity captured at construction.
 */
package fleet.frontend.code.rename

import fleet.kernel.SharedChangeScope

class RenameJobDeleteSession(private val entity: RenameNewSessionEntity) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    shared.delete(entity)
  }
}
