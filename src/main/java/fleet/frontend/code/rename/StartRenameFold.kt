/*
 * Runs RenameFoldLifecycle for an entity inside a durable block, using that block's receiver as
 * the launch scope.
 */
package fleet.frontend.code.rename

import fleet.rpc.client.durable

import kotlinx.coroutines.CoroutineScope

internal class StartRenameFold : suspend (CoroutineScope, RenameInputFoldEntity) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, entity: RenameInputFoldEntity) {
    durable {
      RenameFoldLifecycle(entity).invoke(this)
    }
  }
}
