/*
 * Interim, until the inline-completion area builds: InlineCompletionEntity, inlineMultilineCompletionIsVisible
 * and matchesRegularCompletion, which completion reads, are declared in InlineCompletionEntity.kt and
 * InlineCompletion.kt, and those need the whole area. Until the inline-completion issue brings them
 * in (and deletes this file), nothing makes an inline completion, so there is none to show or match.
 */
package fleet.frontend.code.inlineCompletion

import andel.editor.DocumentComponent
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import fleet.common.document.EditorEntity
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSubSession
import fleet.frontend.editor.EditorComponentEntity
import kotlinx.coroutines.CoroutineScope

/** An inline completion (ghost text) shown in an editor. */
data class InlineCompletionEntity(override val eid: EID) : EditorComponentEntity<DocumentComponent> {
  companion object : EntityType<InlineCompletionEntity>(InlineCompletionEntity::class, ::InlineCompletionEntity, EditorComponentEntity)
}

/** Whether the editor shows an inline completion (of several lines, once the area builds): until then it shows none. */
fun inlineMultilineCompletionIsVisible(editor: EditorEntity): Boolean =
  entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<InlineCompletionEntity>().isNotEmpty()

/** Whether [adjustedCompletionItem] inserts what this inline completion shows: no inline completion is shown yet. */
fun InlineCompletionEntity.matchesRegularCompletion(
  adjustedCompletionItem: AdjustedCompletionItem?,
  completionSubSession: CompletionSubSession?,
  scope: CoroutineScope,
): Boolean = false
