/*
 * Changes of the inline completion's parts: the end of a request's editor saga, accepting the
 * whole ghost text, introducing the toolbar, and the toolbar's observer, which takes the toolbar
 * away once its ghost text is gone.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.frontend.editor.CancellableEditorSagaEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.SpeculativeEditsEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.waitFor

/** The request's saga is done: the editor no longer needs to cancel it. */
internal class EditorSagaChange(private val saga: CancellableEditorSagaEntity) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    saga.takeIfExists()?.let { scope.delete(it) }
  }
}

/** Accepts the whole ghost text. */
internal class SpeculativeEditChange(private val speculativeEdits: SpeculativeEditsEntity) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.completeSpeculativeEdit(speculativeEdits, CompletionType.STATEMENT)
  }
}

internal fun ChangeScope.toolbarIntroductionChange(completionEntity: InlineCompletionEntity) {
  if (completionEntity.exists()) showInlineCompletionToolbar(completionEntity)
}

/** Waits until the toolbar's completion shows no ghost text (accepted, closed or declined), then takes the toolbar away. */
internal suspend fun toolbarObserverDurable(toolbar: InlineCompletionToolbarEntity, pluginScope: PluginScope) {
  waitFor {
    !toolbar.exists() ||
    entities(EditorComponentEntity.editorAttr, toolbar.editor).any { it is SpeculativeEditsEntity }
  }
  waitFor {
    !toolbar.exists() ||
    entities(EditorComponentEntity.editorAttr, toolbar.editor).none { it is SpeculativeEditsEntity }
  }
  change { RemoveToolbarChange(toolbar)(this) }
}
