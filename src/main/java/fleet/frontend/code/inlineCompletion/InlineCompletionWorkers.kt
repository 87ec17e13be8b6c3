/*
 * The inline-completion worker's parts: (1) cancels the inline completion of an editor where a
 * suppressor suppresses it, (2) shows each new inline completion's ghost text where none
 * suppresses it, (3) handles each request.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.frontend.editor.SpeculativeEditsEntity
import fleet.kernel.waitFor
import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.map
import fleet.kernel.rete.matchesFlow
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.FlowCollector

internal fun createLogger(): KLogger = KLoggers.logger(InlineCompletionEntity::class)

/** The editors that show an inline completion, as each appears, and those of them that a suppressor suppresses. */
internal suspend fun cancelSuppressedInlineCompletionsWorker(pluginScope: PluginScope) {
  SuppressedEditorsFlow(MatchedEditorsFlow(each(InlineCompletionEntity).map { it.editor }.matchesFlow()))
    .collect { editor -> pluginScope.changeAsync { cancelInlineCompletionIfPresent(editor) } }
}

/**
 * Shows the ghost text of each new inline completion, unless its editor suppresses inline
 * completion; once the editor shows none of it (accepted, closed), the inline completion goes.
 */
internal suspend fun showInlineCompletionsWorker() {
  InlineCompletionEntity.launchOnEachEntity { completionEntity ->
    val shown = change {
      (completionEntity.exists() && !InlineCompletionSuppressorEntity.isSuppressedFor(completionEntity.editor)).also { show ->
        if (show) showCompletionRenderers(completionEntity)
      }
    }
    if (shown) {
      waitFor {
        !completionEntity.exists() || !inlineCompletionIsVisible(completionEntity.editor) ||
        entities(EditorComponentEntity.editorAttr, completionEntity.editor).none { it is SpeculativeEditsEntity }
      }
      change { completionEntity.takeIfExists()?.let { deleteInlineCompletion(it) } }
    }
  }
}

internal suspend fun inlineCompletionRequestWorker(requestEntity: InlineCompletionRequestEntity) {
  handleInlineCompletionRequest(requestEntity)
}

/** Passes on the editors where inline completion is suppressed. */
class SuppressedEditorsCollector(private val downstream: FlowCollector<EditorEntity>) : FlowCollector<EditorEntity> {
  override suspend fun emit(value: EditorEntity) {
    if (value.exists() && InlineCompletionSuppressorEntity.isSuppressedFor(value)) downstream.emit(value)
  }
}
