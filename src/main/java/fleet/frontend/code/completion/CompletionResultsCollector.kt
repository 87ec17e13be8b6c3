/*
 * Feeds streamed completion chunks into a sub-session and tracks batch boundaries through boolean
 * refs shared with the caller, so state carries across emit calls. Each chunk is split into items
 * and metadata. Restart metadata restarts the sub-session, items go through batchChange, and a
 * BatchFinished marker runs handleBatchFinished and then batchFinishedChange.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.editLog
import fleet.kernel.change
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class CompletionResultsCollector(
  private val isBatchFinished: Ref.BooleanRef,
  private val incomingReceivedDuringBatch: Ref.BooleanRef,
  private val incomingReceivedDuringSession: Ref.BooleanRef,
  private val onItemsAdded: (Int) -> Unit,
  private val subSession: CompletionSubSession,
  private val showNotificationOnEmptyCompletion: Boolean,
  private val onFirst: ChangeScope.() -> Unit,
  private val onLast: ChangeScope.() -> Unit
) : FlowCollector<CompletionEventChunk> {
  override suspend fun emit(value: CompletionEventChunk) {
    CompletionSessionEntity.logger.trace { "processing chunk of ${value.events.size} items" }
    // Boxed so batchChange gets a mutable flag for whether this chunk opens a batch.
    val newBatch = Ref.BooleanRef()

    // The first chunk after a finished batch opens a new one and clears the per-batch flag.
    if (isBatchFinished.element) {
      isBatchFinished.element = false
      incomingReceivedDuringBatch.element = false
      // a new batch has started
      newBatch.element = true
    }
    val items = mutableListOf<CompletionItem>()
    val fleetMetadata = mutableListOf<CompletionMetadata>()

    // Metadata carries additional hints about how this completion is supposed to work,
    // for instance, on what it is supposed to restart.
    value.events.forEach { event ->
      when (event) {
        is CompletionMetadata -> fleetMetadata.add(event)
        is CompletionItem -> items.add(event)
      }
    }

    // Several restart markers in one chunk still cause one restart.
    if (fleetMetadata.any { it is CompletionMetadata.ShouldRestartImmediately }) {
      CompletionSessionEntity.logger.debug { "Got event ShouldRestartImmediately. Scheduling soft restart, current subSession is actual=$subSession" }
      change {
        subSession.restartSubSessionChange(this)
      }
    }

    val restartOnItems = fleetMetadata.filterIsInstance<CompletionMetadata.RestartOn>()
    // If a chunk holds more than one BatchFinished, only the last is used.
    val batchFinished = fleetMetadata.filterIsInstance<CompletionMetadata.BatchFinished>().lastOrNull()
    // batchChange writes into these copies, and the shared refs pick up the new values only after
    // the change block returns.
    val incomingReceivedDuringSessionCopy = Ref.BooleanRef()
    incomingReceivedDuringSessionCopy.element = incomingReceivedDuringSession.element
    val incomingReceivedDuringBatchCopy = Ref.BooleanRef()
    incomingReceivedDuringBatchCopy.element = incomingReceivedDuringBatch.element

    change {
      subSession.batchChange(
        restartOnItems = restartOnItems,
        newBatch = newBatch,
        items = items,
        incomingReceivedDuringSession = incomingReceivedDuringSession,
        onFirst,
        newIncomingReceivedDuringSession = incomingReceivedDuringSessionCopy,
        newIncomingReceivedDuringBatch = incomingReceivedDuringBatchCopy
      )
    }
    onItemsAdded(items.size)
    incomingReceivedDuringSession.element = incomingReceivedDuringSessionCopy.element
    incomingReceivedDuringBatch.element = incomingReceivedDuringBatchCopy.element

    // Without a finish marker isBatchFinished stays false, so the next chunk continues this batch.
    if (batchFinished == null) return

    /*
    * lastEditId is compared with the current document version to detect completions
    * that are based on an older version of the document.
    */
    val currentDocumentVersion = subSession.parentCompletion.document.editLog.version

    // closeSessionIfNoElements holds only for a current batch: version 7 with lastEditId 7 gives
    // true, while lastEditId 6 gives false.
    val result = handleBatchFinished(
      incomingReceivedDuringSession = incomingReceivedDuringSession.element,
      incomingReceivedDuringBatch = incomingReceivedDuringBatch.element,
      completionSubSession = subSession,
      showNotificationOnEmptyCompletion = showNotificationOnEmptyCompletion,
      onFirst = onFirst,
      onLast = onLast,
      newState = CompletionItemsState.InitialBatchReceived,
      closeSessionIfNoElements = currentDocumentVersion == batchFinished.lastEditId
    )
    // ORing means a flag set earlier in the batch or session is never cleared here.
    incomingReceivedDuringBatch.element = incomingReceivedDuringBatch.element || result
    incomingReceivedDuringSession.element = incomingReceivedDuringSession.element || result
    // Set before batchFinishedChange so the next emit starts a new batch.
    isBatchFinished.element = true
    change {
      subSession.batchFinishedChange(batch = batchFinished)
    }
  }
}
