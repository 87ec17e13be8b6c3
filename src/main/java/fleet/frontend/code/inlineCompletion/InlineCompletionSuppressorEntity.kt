/*
 * Stores inline completion suppressors as database entities, each holding one transient suppressor
 * object, so a single check can ask all of them about an editor.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.EditorEntity

internal data class InlineCompletionSuppressorEntity(override val eid: EID) : Entity {
  companion object : EntityType<InlineCompletionSuppressorEntity>(InlineCompletionSuppressorEntity::class, ::InlineCompletionSuppressorEntity) {
    val suppressorAttr = requiredTransient<InlineCompletionSuppressor>("suppressor")

    /**
     * True if any stored suppressor suppresses this editor; false when none exist.
     */
    fun isSuppressedFor(editor: EditorEntity): Boolean =
      all().any { it.isSuppressedFor(editor) }
  }

  val suppressor: InlineCompletionSuppressor by suppressorAttr

  fun isSuppressedFor(editor: EditorEntity): Boolean =
    suppressor.isSuppressedFor(editor)
}
