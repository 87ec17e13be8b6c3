/*
 * Queues editor ranges and reformats them in a per-editor worker. requestReformat stores a request
 * tagged with the next batch number, then bumps the queue's state flow. The worker creates each
 * editor's queue, collects that flow, reformats the queue's requests up to the batch it sees, then
 * deletes them. Ranges are captured so they follow later edits, and are rebased onto the current
 * text before reformatting.
 */
package fleet.frontend.code.formatter.api

import andel.operation.CapturedTextRange
import andel.operation.captureTextRange
import andel.text.TextRange
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
import fleet.frontend.code.CodePlugin
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.worker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.serializer

/**
 * A range waiting on an editor's [FormattingRequestQueueEntity], in the batch that the queue's
 * flow signals.
 */
internal data class FormattingRequestEntity(override val eid: EID) : Entity {
  val queue: FormattingRequestQueueEntity by QueueAttr
  val batch: Long by BatchAttr
  val range: CapturedTextRange by RangeAttr

  companion object : EntityType<FormattingRequestEntity>(FormattingRequestEntity::class, ::FormattingRequestEntity) {
    val QueueAttr = requiredRef<FormattingRequestQueueEntity>("queue", RefFlags.CASCADE_DELETE_BY)
    val BatchAttr = requiredValue("batch", Long.serializer())
    val RangeAttr = requiredTransient<CapturedTextRange>("range")
  }
}

/** Puts [range] on the editor's queue, to be reformatted with the next batch. */
suspend fun requestReformat(editorEntity: EditorEntity, range: TextRange) {
  val queue = change {
    // If the worker has not yet created a queue for this editor, the change yields null and the
    // request is dropped.
    val queue = entity(FormattingRequestQueueEntity.EditorAttr, editorEntity) ?: return@change null
    FormattingRequestEntity.new {
      it[FormattingRequestEntity.QueueAttr] = queue
      // One past the flow's current value, which is the value the bump after this change produces.
      it[FormattingRequestEntity.BatchAttr] = queue.flow.value + 1
      it[FormattingRequestEntity.RangeAttr] = editorEntity.document.asDocument().captureTextRange(range)
    }
    queue
  } ?: return
  // The flow is bumped only after the change has committed the request, so the collector finds the
  // request when it reacts.
  queue.flow.value += 1
}

/**
 * Gives each editor a formatting queue and reformats the ranges put on it, batch by batch, as the
 * queue's flow signals them.
 */
fun ContributionScope.registerOnTheFlyFormattingExtensions() {
  register(FormattingRequestQueueEntity)
  register(FormattingRequestEntity)
  worker("on-the-fly formatting") {
    EditorEntity.launchOnEachEntity { editor ->
      val queue = change {
        FormattingRequestQueueEntity.new {
          it[FormattingRequestQueueEntity.EditorAttr] = editor
          it[FormattingRequestQueueEntity.FlowAttr] = MutableStateFlow(0L)
        }
      }
      // A state flow may skip values, so the filter takes every batch up to the one seen: requests
      // with batches 3 and 4 are both reformatted when only 4 arrives.
      queue.flow.collect { batch ->
        val requests = FormattingRequestEntity.all().filter { it.queue == queue && it.batch <= batch }
        for (request in requests) {
          reformatRange(editor, request.range.rebase(editor.document.asDocument()), findPluginScope(CodePlugin))
        }
        // Only the requests picked above are deleted; any added meanwhile carry a higher batch and
        // wait for the next value.
        change { requests.forEach { it.delete() } }
      }
    }
  }
}
