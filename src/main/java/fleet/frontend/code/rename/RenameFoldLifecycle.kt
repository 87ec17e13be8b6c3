/*
 * Launches two child jobs for a rename input fold: one runs cancelRenameOnCaretMove, and the other
 * deletes the entity once FoldMissingCheck reports true. Only for the session's main fold is the
 * fold looked up in the layout markup; if it is absent, the session is cancelled, and if it is
 * found, a job keeps focus on it.
 */
package fleet.frontend.code.rename

import fleet.frontend.editor.getLayout
import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RenameFoldLifecycle(private val entity: RenameInputFoldEntity) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    scope.launch { cancelRenameOnCaretMove(entity) }
  
    scope.launch(block = RemoveFoldedRenameInput(entity))
  
    if (entity.foldId == entity.session.mainFoldId) {
      val layout = entity.editor.getLayout()
  
      when (val fold = layout?.editorMarkup?.folds?.findById(entity.foldId)?.data) {
        null -> {
          RenameSessionEntity.logger.warn { "Main rename input fold was instantly unfolded" }
          
          change(CancelRenameSession(entity))
        }
    
        else -> scope.launch(block = FocusFoldOnInput(entity, fold))
      }
    }
  }
}
