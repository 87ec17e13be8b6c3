/*
 * Keeps, per editor, an entity that holds the channel through which that editor's completion
 * requests are queued.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.document.EditorEntity

import kotlinx.coroutines.channels.Channel

internal data class CompletionRequestQueueEntity(override val eid: EID) : Entity {
  val editor: EditorEntity by EditorAttr
  val channel: Channel<CompletionQueueRequest> by ChannelAttr

  companion object : EntityType<CompletionRequestQueueEntity>(CompletionRequestQueueEntity::class, ::CompletionRequestQueueEntity) {
    /**
     * The unique reference allows at most one queue entity per editor, and deleting the editor
     * also deletes this entity.
     */
    val EditorAttr = requiredRef<EditorEntity>("editor", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    /**
     * Transient, so the live channel object is kept in memory with the entity.
     */
    val ChannelAttr = requiredTransient<Channel<CompletionQueueRequest>>("channel")
  }
}
