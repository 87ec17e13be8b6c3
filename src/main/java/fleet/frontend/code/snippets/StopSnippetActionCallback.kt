/*
 * When the action is performed, launches StopSnippetActionSaga for the captured editor as a saga
 * in the perform scope's coroutine scope.
 */
package fleet.frontend.code.snippets

import fleet.common.document.EditorEntity
import fleet.kernel.saga

import noria.model.PerformScope

internal class StopSnippetActionCallback(private val editor: EditorEntity) : (PerformScope) -> Unit {
  override fun invoke(callback: PerformScope) {
    callback.coroutineScope.saga(editor, StopSnippetActionSaga(editor))
  }
}
