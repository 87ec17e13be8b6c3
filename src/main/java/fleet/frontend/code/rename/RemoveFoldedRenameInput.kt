package fleet.frontend.code.rename

import fleet.kernel.change
import fleet.kernel.rete.first
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineScope

internal class RemoveFoldedRenameInput(private val entity: RenameInputFoldEntity) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until the query reports true, then drops the input fold entity
    query(FoldMissingCheck(entity)).first(FoldRemovalIdentity)
    
    RenameSessionEntity.logger.debug { "Rename folding was removed from editor" }
    
    change(DeleteRenameInputFold(entity))
  }
}
