/*
 * Completes the speculative edit held by the given entity as a LINE completion when run inside a
 * change scope.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.editor.SpeculativeEditsEntity

internal class CompleteSpeculativeEditLineChange(private val speculativeEdits: SpeculativeEditsEntity) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.completeSpeculativeEdit(speculativeEdits, CompletionType.LINE)
  }
}
