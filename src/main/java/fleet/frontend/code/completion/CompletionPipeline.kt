/*
 * How a completion request goes: typing and the completion actions send requests to the editor's
 * queue; its worker opens a session at the requested offset and fills its first sub-session with
 * the items of a local contributor, the completion services or the words of the document; the
 * session's worker replaces the sub-session on each soft restart. Choosing an item inserts it, and
 * the service that gave it completes the insertion.
 */
package fleet.frontend.code.completion

import andel.editor.CaretPosition
import andel.editor.MutableEditor
import andel.operation.CapturedOffset
import andel.operation.Sticky
import andel.operation.rebaseOrNull
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.document.SourcePosition
import fleet.common.document.asDocument
import fleet.common.document.createAnchor
import fleet.common.log
import fleet.common.settings.querySettings
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.common.document.getMediaType
import fleet.common.document.timestamp
import fleet.frontend.code.CodePlugin
import fleet.frontend.code.completion.sorting.MLSorterContext
import fleet.frontend.code.completion.ui.CompletionInsertionMarkers
import fleet.frontend.editor.multiCaret
import fleet.frontend.editor.registerAsEditorCancellableSaga
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.multiplatform.shims.AtomicRef
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.completion.LocalCompletionResponse
import fleet.protocol.code.completion.NewPrefixResponse
import fleet.util.UID
import fleet.util.async.catching
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/** The completion request queue of [editor], made on first use. */
private fun ChangeScope.completionRequestQueue(editor: EditorEntity): CompletionRequestQueueEntity =
  entity(CompletionRequestQueueEntity.EditorAttr, editor)
  ?: new(CompletionRequestQueueEntity) {
    it[CompletionRequestQueueEntity.EditorAttr] = editor
    it[CompletionRequestQueueEntity.ChannelAttr] = Channel(Channel.UNLIMITED)
  }

/** Sends [request] to the queue of [editor]; requests sent one after another are handled in that order. */
private fun sendCompletionRequest(pluginScope: PluginScope, editor: EditorEntity, request: CompletionQueueRequest, delayMs: Long = 0) {
  pluginScope.launch(start = CoroutineStart.UNDISPATCHED) {
    if (delayMs > 0) delay(delayMs)
    change {
      if (editor.exists()) completionRequestQueue(editor).channel.trySend(request)
    }
  }
}

/** Typing asks for completion at [offset] after the `completion.autoPopupDelay`; a sequence point restarts an open session. */
internal fun tryInvokePopupCompletion(pluginScope: PluginScope, editor: EditorEntity, firstCharIsSequencePoint: Boolean, offset: CapturedOffset) {
  sendCompletionRequest(pluginScope, editor,
                        CompletionQueueRequest.Schedule(offset, smart = false, autoPopup = true, forceRestart = firstCharIsSequencePoint),
                        querySettings(autoPopupDelay))
}

/** Closes the completion that is open in [editor]. */
internal fun killExistingCompletion(pluginScope: PluginScope, editor: EditorEntity) {
  sendCompletionRequest(pluginScope, editor, CompletionQueueRequest.CancelOngoingCompletion)
}

/**
 * Asks for completion at [position] (the primary caret's offset for [CompletionOffset.UseCaret]),
 * [smart] or basic; with [cleanupTrigger] the open completion closes first. Chained completion
 * goes on after an insertion as completion on demand does.
 */
internal suspend fun scheduleCompletion(
  editor: EditorEntity,
  smart: Boolean,
  cleanupTrigger: Boolean,
  chainedCompletion: Boolean,
  position: CompletionOffset,
) {
  val offset = when (position) {
    is CompletionOffset.ParticularOffset -> position.capturedOffset
    CompletionOffset.UseCaret -> change { editor.document.asDocument().let { CapturedOffset(it, editor.multiCaret.primaryCaret.offset) } }
  }
  val pluginScope = findPluginScope(CodePlugin)
  if (cleanupTrigger) killExistingCompletion(pluginScope, editor)
  sendCompletionRequest(pluginScope, editor, CompletionQueueRequest.Schedule(offset, smart, autoPopup = false, forceRestart = true))
}

/** The requests of the queue, one at a time. */
internal fun requestWorker(queue: CompletionRequestQueueEntity, pluginScope: PluginScope): Flow<CompletionQueueRequest> =
  queue.channel.consumeAsFlow()

internal suspend fun suspendingKillPreviousCompletionIfApplicable(editor: EditorEntity) {
  change {
    editor.completionSession?.close(this)
  }
}

/**
 * Opens a session for [request]: an auto-popup request leaves a session that shows items be (it
 * follows the typing itself) unless it must restart, and one that typing has overtaken (the text
 * changed since it was sent; the typing asked again where it wanted) goes; any other request
 * replaces the open session.
 */
internal suspend fun processScheduleCompletionRequest(editor: EditorEntity, request: CompletionQueueRequest.Schedule, pluginScope: PluginScope) {
  if (request.autoPopup && !request.forceRestart && editor.completionSession?.subSession != null) return
  if (request.autoPopup && request.completionCapturedOffset.base.timestamp != editor.document.timestamp) return
  suspendingKillPreviousCompletionIfApplicable(editor)
  val showDocumentation = showDocumentation()
  val opened = CompletableDeferred<Unit>()
  // typing cancels the session until its first items are in: the saga that fills it is registered
  // first, and the session is bound to it as it is made (where typing has not overtaken the request)
  pluginScope.launch(start = CoroutineStart.UNDISPATCHED) {
    val session = try {
      val cancellable = registerAsEditorCancellableSaga(editor)
      change {
        if (!editor.exists() || editor.completionSession != null) return@change null
        if (request.autoPopup && request.completionCapturedOffset.base.timestamp != editor.document.timestamp) return@change null
        val offset = request.completionCapturedOffset.rebaseOrNull(editor.document.asDocument(), Sticky.RIGHT) ?: return@change null
        if (offset > editor.document.text.charCount) return@change null
        createEmptyCompletionSession(editor, createAnchor(editor.document, offset), pluginScope, showDocumentation).also {
          it[CompletionSessionEntity.CancellableEditorSagaEntityAttr] = cancellable
        }
      }
    } finally {
      opened.complete(Unit)
    } ?: return@launch
    val completionRequest = CompletionRequest(session.anchor, request.autoPopup, request.smart)
    withEntities(session) {
      catching { session.fillSubSession(completionRequest, secondary = false, pluginScope) }.onFailure { err ->
        // a session whose items could not come closes
        CompletionSessionEntity.logger.error(err) { "Completion at ${completionRequest.offsetAnchor.offset} failed" }
        change { if (session.exists()) session.close(this) }
      }
    }
  }
  opened.await()
}

/** Opens completion over [request]'s selection with the items it brings. */
internal suspend fun processOpenPrefilledCompletionRequest(editor: EditorEntity, request: CompletionQueueRequest.OpenPrefilled, pluginScope: PluginScope) {
  suspendingKillPreviousCompletionIfApplicable(editor)
  val session = change {
    if (!editor.exists()) return@change null
    val range = request.selection.rebase(editor.document.asDocument())
    createEmptyCompletionSession(editor, createAnchor(editor.document, range.end), pluginScope, false)
  } ?: return
  val response = LocalCompletionResponse(
    movedCaretUID = UID.random(),
    replacementOffset = SourcePosition(editor.document, session.anchor.offset),
    preselectionOfFirstItem = true,
    completionFlow = request.items.asFlow(),
  )
  pluginScope.saga(session) {
    coroutineScope {
      val wrapped = produceWrappedCompletionFlow(response, this)
      session.fillSubSession(CompletionRequest(session.anchor, autoPopup = false, smart = false), secondary = false, pluginScope, wrapped)
    }
  }
}

/** The soft restarts that the session is asked for, while their anchor is there. */
internal fun sessionWorker(session: CompletionSessionEntity, pluginScope: PluginScope): Flow<SoftRestartRequest> =
  session.restartCommands.consumeAsFlow().filter { SoftRestartAnchorExists(it)() }

/** A soft restart: a new sub-session at the request's anchor replaces the current one once its first items arrive. */
internal suspend fun CompletionSessionEntity.pushResult(request: SoftRestartRequest) {
  fillSubSession(CompletionRequest(request.anchor, request.autoPopup, request.smart), secondary = true, findPluginScope(CodePlugin))
}

/**
 * Asks for the items of [request] and feeds them to a new sub-session; a [secondary] one replaces
 * the current sub-session at its first item. Logs the shown completion once the items are in.
 */
private suspend fun CompletionSessionEntity.fillSubSession(
  request: CompletionRequest,
  secondary: Boolean,
  pluginScope: PluginScope,
  given: WrappedCompletionFlow? = null,
) = coroutineScope {
  val session = this@fillSubSession
  val started = Clock.System.now().toEpochMilliseconds()
  val wrapped = given ?: completionResponse(session, request, this)
  if (wrapped == null) {
    change { if (session.exists() && !secondary) session.close(this) }
    return@coroutineScope
  }
  val subSession = initCompletionSubSession(session, request, wrapped, pluginScope, immediatelyAttachToParentCompletion = !secondary)
                   ?: return@coroutineScope
  val firstItemAppeared = AtomicRef(0L)
  val lastItemAppeared = AtomicRef(0L)
  val fetchedItems = AtomicRef(0)
  withEntities(subSession) {
    collectCompletionResults(
      subSession = subSession,
      completionEvents = wrapped.itemsHotChannel,
      showNotificationOnEmptyCompletion = !request.autoPopup,
      onFirst = FirstItemAppearedChange(secondary, subSession, firstItemAppeared),
      onLast = LastItemAppearedChange(lastItemAppeared),
      onItemsAdded = FetchedItemsAdder(fetchedItems),
    )
  }
  if (firstItemAppeared.get() != 0L) {
    val fields = CompletionReports.FieldsDescriptor
    log(CompletionReports.CompletionShownEvent,
        fields.completionSessionUID to session.eid.anonymize(),
        fields.timeToStart to (firstItemAppeared.get() - started).toInt(),
        fields.duration to (lastItemAppeared.get() - started).toInt(),
        fields.itemsCount to fetchedItems.get(),
        fields.smartModePresent to (smartModeState() == SmartModeState.RUNNING),
        fields.intelligentCompletion to request.smart,
        fields.mediatype to (session.document.getMediaType()?.mediaType ?: ""),
        fields.documentation to session.showDocumentation)
  }
}

/** An anchor at the primary caret that goes with the completion session. */
internal fun ChangeScope.mainCaretAsAnchorBoundToCompletion(session: CompletionSessionEntity): LocalAnchor {
  val anchor = createAnchor(session.document, session.editor.multiCaret.primaryCaret.offset, Sticky.RIGHT)
  new(CompletionBoundAnchor) {
    it[CompletionBoundAnchor.SessionEntityAttr] = session
    it[CompletionBoundAnchor.LocalAnchorAttr] = anchor
  }
  return anchor
}

/** Once a session is gone: its ML sorting hears that no item was chosen, unless one was. */
internal suspend fun commitNoItemSaga(mlSortingContext: MLSorterContext?) {
  mlSortingContext?.commitNoItemIfNotCommitedBefore()
}

/** Once a sub-session is gone, its items are no longer read. */
internal suspend fun disposeSaga(completionFlowWrapper: WrappedCompletionFlow) {
  completionFlowWrapper.dispose()
}

internal suspend fun rpcNewPrefixResponse(completionFlowWrapper: WrappedCompletionFlow, position: SourcePosition, prefix: String): NewPrefixResponse =
  completionFlowWrapper.newPrefix(position, prefix)

/** The source asked for a restart at the new [prefix]: the current sub-session makes way for one at the caret. */
internal fun ChangeScope.restartOnPrefixChange(prefix: String, subSession: CompletionSubSession) {
  if (isSubSessionCurrent(subSession.parentCompletion, subSession) && !subSession.inserting && subSession.completionPrefix == prefix) {
    createAnchorAndScheduleRestart(subSession)
  }
}

/** Asks the source of the items to complete the insertion of the item [itemId]. */
internal suspend fun insertWithMarkers(
  completionInsertionMarkers: CompletionInsertionMarkers,
  editor: EditorEntity,
  itemId: UID,
  completionChar: Char,
): Pair<InsertionResult, CapturedOffset> = InsertHandlerInvocation(completionInsertionMarkers, editor, itemId, completionChar)()

/** Applies the insertion that the source computed, at every caret. */
internal fun MutableEditor.insertionEdit(result: InsertionResult, mainCaretCapturedOffset: CapturedOffset, editor: EditorEntity) {
  MultiCaretInsertionEdit(result, mainCaretCapturedOffset, editor)(this)
}
