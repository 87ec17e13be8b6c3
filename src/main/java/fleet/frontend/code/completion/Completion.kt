/*
 * Runs editor code completion from choosing where the items come from to inserting the one the
 * user picks. completionResponse asks local contributors first, then completion services, then
 * falls back to snippets plus words of the document, and returns a WrappedCompletionFlow.
 * initCompletionSubSession then records the sub-session as a database entity with range markers,
 * prefix and item state, and starts a saga that reports prefix changes to the server and restarts
 * on request. collectCompletionResults batches the streamed events and calls handleBatchFinished,
 * which may retry with typo tolerance and then marks the sub-session's item state or closes the
 * session. After an item is chosen, performInsertHandler and applyMultiCaretInsertionResult apply
 * its edit, place its snippet and may chain a new completion.
 */
package fleet.frontend.code.completion

import andel.operation.CapturedOffset
import andel.operation.Sticky
import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence
import andel.undo.UndoGroupKey

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.all
import com.jetbrains.rhizomedb.exists

import fleet.api.FileDescriptor
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.document.SourcePosition
import fleet.common.document.createRangeMarker
import fleet.common.document.editLog
import fleet.common.document.languageId
import fleet.common.document.mediaType
import fleet.common.services.documentServices
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.Service
import fleet.common.util.rebase
import fleet.frontend.code.completion.sorting.completionSupportsMLSorting
import fleet.frontend.code.completion.ui.CompletionInsertionMarkers
import fleet.frontend.code.daemon.ui.rebaseSnippet
import fleet.frontend.code.snippets.emplaceSnippet
import fleet.frontend.code.snippets.snippetsByLanguage
import fleet.frontend.editor.components.closeAllPopupsExcept
import fleet.frontend.editor.components.showEditorNotification
import fleet.frontend.editor.edit
import fleet.frontend.editor.multiCaret
import fleet.kernel.change
import fleet.kernel.db
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.kernel.waitFor
import fleet.kernel.withEntities
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionEvent
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.completion.LocalCompletionResponse
import fleet.protocol.code.completion.NewPrefixResponse
import fleet.rpc.client.durable
import fleet.rpc.core.retry
import fleet.util.SortedSet
import fleet.util.UID
import fleet.util.async.chunkedByTimeout
import fleet.util.enumSetOf
import fleet.util.lowercaseLocaleAgnostic
import fleet.util.text.Codepoint

import kotlin.time.Duration.Companion.milliseconds

import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.serialization.builtins.serializer

// incoming completion events are batched within this interval before they are handled
private const val COMPLETION_ITEMS_CHUNKING_INTERVAL_MS: Long = 50

@ContributionPoint
fun ContributionScope.localCompletion(name: String, contributor: LocalCompletionContributor) {
  // Each call creates its own holder entity, so registering under the same name twice gives two
  // entries that localCompletionContributors reads back.
  new(LocalCompletionContributorHolder) {
    it[LocalCompletionContributorHolder.identifierAttr] = name
    it[LocalCompletionContributorHolder.contributorAttr] = contributor
  }
}

/**
 * Reads every registered contributor from the holder entities. Equal contributors collapse into
 * one in the set, and completionResponse keeps the first answer in this set's iteration order.
 */
private fun localCompletionContributors(): Set<LocalCompletionContributor> {
  return LocalCompletionContributorHolder.contributorAttr.all()
    .map { (_, t) -> t }
    .toSet()
}

/**
 * Stores the checker in its own entity so that completionServicesCheckers can find it; every
 * checker is run by completionResponse on the services found for an editor.
 */
fun ChangeScope.addCompletionServicesChecker(newChecker: CompletionServicesChecker) {
  new(CompletionServicesCheckerHolder) {
    it[CompletionServicesCheckerHolder.CheckerAttr] = newChecker
  }
}

private fun completionServicesCheckers(): Set<CompletionServicesChecker> {
  return CompletionServicesCheckerHolder.CheckerAttr.all()
    .map { (_, t) -> t }
    .toSet()
}

/*
 * This method collects completion results from a flow of completion events.
 * Depending on the lifecycle of a sub session, it invokes callbacks as follows:
 * after first item received -> `onFirst`
 * after the last item received -> `onLast`
 * after every batch of items -> `onItemsAdded`
 */
internal suspend fun collectCompletionResults(
  subSession: CompletionSubSession,
  completionEvents: ReceiveChannel<CompletionEvent>,
  showNotificationOnEmptyCompletion: Boolean,
  onFirst: ChangeScope.() -> Unit,
  onLast: ChangeScope.() -> Unit,
  onItemsAdded: (Int) -> Unit,
) {
  // These refs are mutable flags shared with CompletionResultsCollector, which sets them while
  // chunks arrive. After the flow ends they tell the final handleBatchFinished whether anything
  // arrived in the session and in the last batch.
  val incomingReceivedDuringSession = Ref.BooleanRef()
  val incomingReceivedDuringBatch = Ref.BooleanRef()
  // Only the collector reads and writes this flag; it is not used after collection ends.
  val isBatchFinished = Ref.BooleanRef()
  // The channel is consumed as a one-shot flow. chunkedByTimeout groups events that arrive within
  // 50 ms into one list, so the collector handles a CompletionEventChunk per group rather than per
  // event.
  completionEvents.consumeAsFlow()
    .onCompletion {
      CompletionSessionEntity.logger.trace {
        "feeding the entity, collection completed with reason $it"
      }
    }
    .chunkedByTimeout(COMPLETION_ITEMS_CHUNKING_INTERVAL_MS)
    .map { events -> CompletionEventChunk(events) }
    .collect(CompletionResultsCollector(isBatchFinished, incomingReceivedDuringBatch, incomingReceivedDuringSession, onItemsAdded, subSession,
                                        showNotificationOnEmptyCompletion, onFirst, onLast))
  CompletionSessionEntity.logger.debug {
    "Received all completion items"
  }
  // A sub-session marked for replacement by a restart skips the final handling. Without this
  // return, closeSessionIfNoElements would delete the parent completion that the restarted
  // sub-session still needs.
  if (subSession.toBeReplacedWithRestarted) {
    CompletionSessionEntity.logger.debug {
      "Current subsession is marked to be replaced with restart. No handleBatchFinished side-effects produced"
    }
    return
  }
  // The final call passes Finished and closeSessionIfNoElements = true. A session whose last batch
  // stays empty even after the typo-tolerant retry is deleted, with a "No suggestions"
  // notification when that was requested.
  handleBatchFinished(
    incomingReceivedDuringSession = incomingReceivedDuringSession.element,
    incomingReceivedDuringBatch = incomingReceivedDuringBatch.element,
    completionSubSession = subSession,
    showNotificationOnEmptyCompletion = showNotificationOnEmptyCompletion,
    onFirst = onFirst,
    onLast = onLast,
    newState = CompletionItemsState.Finished,
    closeSessionIfNoElements = true,
  )

}

/**
 * Runs two transactions: the first may retry with typo tolerance, the second calls onLast and then
 * records newState or closes the session. It returns whether items count as received for this
 * batch after the retry. For example, with nothing received in the session or batch and a retry
 * that finds items, onFirst runs, the list is shown, the state becomes newState and true is
 * returned. If the retry finds nothing and closeSessionIfNoElements is set, the parent completion
 * is deleted and false is returned.
 */
internal suspend fun handleBatchFinished(
  incomingReceivedDuringSession: Boolean,
  incomingReceivedDuringBatch: Boolean,
  completionSubSession: CompletionSubSession,
  showNotificationOnEmptyCompletion: Boolean,
  onFirst: ChangeScope.() -> Unit,
  onLast: ChangeScope.() -> Unit,
  newState: CompletionItemsState,
  closeSessionIfNoElements: Boolean
): Boolean {
  // Kept as a var because a typo-tolerant retry replaces the incoming flag with its own result.
  var receivedDuringBatch = incomingReceivedDuringBatch
  change {
    when {
      /* When incoming not received, try switching to typo-tolerant and see if we have any new items.
      If we can't find any even with typo-tolerant, we assume that there is no completion.
       */
      receivedDuringBatch.not() ->
        switchToTypoTolerantAndReAdjust(completionSubSession).also { incomingReceived ->
          receivedDuringBatch = incomingReceived
          // True only when nothing had arrived earlier in the session and the retry found items,
          // so onFirst and showing the list happen for the session's first items.
          val new = !incomingReceivedDuringSession && incomingReceived
          if (new) {
            onFirst()
            set(completionSubSession, CompletionSubSession.showListAttr, true)
          }
        }
      // It is possible that the first batch only contains snippets and to have a proper description
      // we need to switch to typo tolerant as well
      completionSubSession.filteredItems.value.items.isEmpty() ->
        switchToTypoTolerantAndReAdjust(completionSubSession).also {
          // The retry result replaces the flag here even when the batch had items. A list that
          // stays empty after the retry is then handled below like an empty batch.
          receivedDuringBatch = it
        }

      else -> Unit
    }
  }
  CompletionSessionEntity.logger.debug {
    "Batch is finished"
  }
  change {
    // onLast runs in every case, before the state is set or the session is deleted, inside the
    // same transaction.
    onLast()
    when {
      receivedDuringBatch -> {
        set(completionSubSession, CompletionSubSession.completionItemsStateAttr, newState)
      }

      // the notification tells of the last batch, and the empty session goes with it
      showNotificationOnEmptyCompletion && closeSessionIfNoElements -> {
        // The notification is placed at the offset of the parent completion's anchor in its
        // editor.
        val completionState = completionSubSession.parentCompletion
        // todo should we convert a `Sticky.LEFT` offset to a `Sticky.RIGHT` one?
        showEditorNotification(completionState.editor, completionState.anchor.offset, null, "No suggestions")
        // Deleting the parent completion ends the whole session, not only this sub-session.
        delete(completionSubSession.parentCompletion)
      }

      // Reached when no notification is wanted; the session is still closed when closing was
      // requested.
      closeSessionIfNoElements -> delete(completionSubSession.parentCompletion)
    }
  }
  return receivedDuringBatch
}

// Local contributors are asked first; otherwise completion services are used, falling back to hippie completion
internal suspend fun completionResponse(completionSession: CompletionSessionEntity, request: CompletionRequest, entityCoroutineScope: CoroutineScope): WrappedCompletionFlow? {
  // The fold calls every local contributor, even after one has answered, and keeps the non-null
  // responses in order; only the first is used.
  localCompletionContributors().fold(mutableListOf<Pair<LocalCompletionResponse, LocalCompletionContributor>>()) { acc, localCompletionContributor ->
    localCompletionContributor.collectCompletionItems(
      editorEntity = completionSession.editor,
      localOffsetAnchor = request.offsetAnchor,
      autoPopup = request.autoPopup,
    )
      ?.let { acc.add(it to localCompletionContributor) }
    acc
  }.firstOrNull()
    ?.let { (localCompletionResponse, contributor) ->
      CompletionSessionEntity.logger.trace {
        "Returning localCompletionResponse from: $contributor"
      }
      // This return leaves completionResponse itself from inside the let lambda, so services and
      // hippie completion are never consulted.
      return produceWrappedCompletionFlow(localCompletionResponse, entityCoroutineScope)
    }

  // May suspend until services are registered for the editor, as completionServicesForEditor waits
  // for them.
  val completionServices = completionServicesForEditor(completionSession.editor)
  // Each registered checker sees the full set of services before any of them is used.
  completionServicesCheckers().forEach { it.assertAllFine(completionServices) }
  CompletionSessionEntity.logger.trace { "Services to provide completion: $completionServices" }
  return when {
    completionServices.isNotEmpty() -> {
      CompletionSessionEntity.logger.debug { "Went for wrapped Completion with services count = ${completionServices.count()}" }
      // These settings are read from the session entities here and passed into the flow that
      // queries the services.
      val waitForReindexing = completionSession.editor.alwaysWaitForReindexing
      val enableMLMode = completionSession.document.completionSupportsMLSorting()
      val cleanupTrigger = completionSession.cleanupTrigger
      produceWrappedCompletionFlow(foundCompletionServices = completionServices,
                                   completionRequest = request,
                                   coroutineScope = entityCoroutineScope,
                                   waitForReindexing = waitForReindexing,
                                   hasMLFeatures = enableMLMode,
                                   cleanupTrigger = cleanupTrigger)
    }

    else -> {
      CompletionSessionEntity.logger.debug { "Went for hippie completion" }
      // hippieCompletionResponse returns null when the anchor is gone or an auto popup has no
      // prefix, and completionResponse then returns null.
      hippieCompletionResponse(completionSession.editor, request.offsetAnchor, request.autoPopup)
        ?.let { responseFromLocalCompletion -> produceWrappedCompletionFlow(responseFromLocalCompletion, entityCoroutineScope) }
    }
  }
}

// when no completion services are registered yet, waits for them with a 300ms debounce
private suspend fun completionServicesForEditor(editor: EditorEntity): Set<Service<CompletionApi>> =
  documentServices(CompletionApi, editor) // if already exists filled services -> just return it
    .ifEmpty {
      // if not exist receive set reactively with delay 300ms
      query { documentServices(CompletionApi, editor) }
        .matchesFlow()
        .map { it.value }
        .debounce(300.milliseconds)
        .first()
    }

/**
 * Collects the snippets of the document language and the distinct words of the document
 * that differ from the word under the caret and match the prefix before the caret, as [CompletionItem]s.
 */
private suspend fun hippieCompletionResponse(
  editor: EditorEntity,
  initialOffset: LocalAnchor,
  autoPopup: Boolean,
): LocalCompletionResponse? {
  // A removed anchor means there is no caret position to complete at.
  if (!initialOffset.exists()) return null
  val docText = editor.document.text
  // identifierEdge is applied in both directions to bound the word around the caret; the word is
  // used only to exclude itself from the suggestions.
  val currentWordStart = identifierEdge(initialOffset.offset, docText, false)
  val currentWordEnd = identifierEdge(initialOffset.offset, docText, true)
  val currentWord = docText.view().string(currentWordStart.toInt(), currentWordEnd.toInt())
  // The prefix is the text from the word start up to the caret, with newlines removed and
  // lowercased. For "FooBar" with the caret after "Foo" and the word spanning the whole
  // identifier, currentWord is "FooBar" and the prefix is "foo".
  val completionPrefix = docText.view().charSequence(start = currentWordStart, end = initialOffset.offset).toString().replace("\n", "").lowercaseLocaleAgnostic()
  // An explicit invocation proceeds even with an empty prefix, but an auto popup with nothing
  // typed yields no response.
  if (autoPopup && completionPrefix.isEmpty()) return null
  val matcher = createCompletionPrefixMatcher(completionPrefix, caseSensitive = true, typoTolerant = false)
  // Preselection stays on when the media type is unknown or completion was invoked explicitly.
  // Only an auto popup consults getRemovePreselection for the media type.
  val preselectFirstItem = editor.document.mediaType?.let { mediaType ->
    if (!autoPopup) true
    else SupportedMediaTypes.getRemovePreselection(mediaType).not()
  } ?: true
  // The flow is cold: snippets and document words are gathered when it is collected, not when the
  // response is built.
  val completionItemsFlow = flow {
    val snippets = snippetsByLanguage(editor.document.languageId)
    // Snippets are emitted first, ordered by prefix, before any document words.
    val sortedSnippets = snippets.sortedBy { it.prefix }

    for ((snippet, _) in sortedSnippets) {
      // Every snippet item gets offset 0 and the length of the typed prefix as
      // completedPrefixLength.
      emit(
        CompletionItem.Snippet(
          description = snippet.description,
          typeText = snippet.key,
          insertText = snippet.body,
          matchedTypos = emptyList(),
          forcePreselection = false,
          indent = snippet.indent,
          id = UID.random(),
          completedPrefixLength = completionPrefix.length,
          offset = 0,
          matchedIndexes = setOf(snippet.key),
        )
      )
    }

    // todo should we convert all the subsequent ops into some sort of a coroutine flow?
    docText.words()
      .map { docText.view().string(it.start.toInt(), it.end.toInt()) }
      .filter { it.isNotEmpty() }
      .filter { it != currentWord }
      .filter { matcher.matches(it) }
      .distinct()
      .forEachIndexed { elementIndex, str ->
        val item = CompletionItem.Basic(
          id = UID.random(),
          lookUpString = setOf(str),
          offset = elementIndex,
          matchedIndices = emptySet(),
          completedPrefixLength = completionPrefix.length,
        )
        // Words follow in document order, with empty strings, the word under the caret and repeats
        // dropped; offset is the index among the kept words. For text "fox fob fox fo" with the
        // caret after the last "fo", if both words match, "fox" gets 0 and "fob" gets 1.
        emit(item)
      }
  }
  // The replacement position is the end of the current word; initCompletionSubSession uses it as
  // the end of both range markers.
  return LocalCompletionResponse(
    movedCaretUID = UID.random(),
    replacementOffset = SourcePosition(editor.document, currentWordEnd),
    preselectionOfFirstItem = preselectFirstItem,
    completionFlow = completionItemsFlow,
  )
}

/**
 * Splits the text into maximal runs of identifier characters, tested per UTF-16 char; start is -1
 * while outside a run. For "ab c" it yields [0,2) and [3,4); an empty text yields nothing.
 */
private fun Text.words(): Sequence<TextRange> = sequence {
  val chars = view().charSequence()
  val end = chars.length
  var start = -1

  for (i in 0 until end) {
    val c = chars[i]
    val isIdentifierPart = Codepoint.isUnicodeIdentifierPart(c)

    if (isIdentifierPart && start == -1) {
      start = i
    }

    // A run that reaches the last character has no following separator to close it, so it is
    // closed here with end i + 1.
    if (isIdentifierPart && i == chars.length - 1) {
      yield(TextRange(start.toLong(), (i + 1).toLong()))
    } else if (!isIdentifierPart && start != -1) {
      yield(TextRange(start.toLong(), i.toLong()))
      start = -1
    }
  }
}

/**
 * Watches the caret position and prefix of the sub-session and asks the server whether the new
 * prefix needs a restart. collectLatest cancels the handling of an older pair when a newer one
 * arrives.
 */
private suspend fun rpcHandlePrefixChangesAndRestartWhenNeeded(
  completionSubState: CompletionSubSession,
  completionMerger: WrappedCompletionFlow,
) {
  queryAsFlow {
    Pair(first = completionSubState.primaryCaretPosition, second = completionSubState.completionPrefix)
  }.collectLatest { (sourceLocation, prefix) ->
    val latestProcessedEditFromLog = completionSubState.parentCompletion.document.editLog.version
    // A position stamped with another version than the current edit log is ignored, so only
    // positions matching the current text are sent.
    if (sourceLocation.timestamp != latestProcessedEditFromLog) return@collectLatest
    else if (completionSubState.initialOffset() == sourceLocation.offset) {
      return@collectLatest
    }

    val rpcResponse = durable { rpcNewPrefixResponse(completionMerger, sourceLocation, prefix) }
    // todo add an assertion to the number of the caret-ids returned by the server
    when (rpcResponse) {
      NewPrefixResponse.Ignore -> Unit.also {
        // pass through
      }
      // On Restart, the sub-session is restarted with the new prefix inside a transaction; Ignore
      // leaves everything as it is.
      NewPrefixResponse.Restart -> change { restartOnPrefixChange(prefix, completionSubState) }
    }
  }
}

private fun ChangeScope.createCompletionSubSession(
  completionSession: CompletionSessionEntity,
  completionOffset: Long,
  identifierStartOffset: Long,
  replacementOffset: Long,
  completionFlowWrapper: WrappedCompletionFlow,
  autoPopup: Boolean,
): CompletionSubSession {
  // The replacement range starts one character before the completion offset, clamped at zero:
  // offset 10 gives 9, offset 0 gives 0.
  val replacementStartOffset = (completionOffset - 1).coerceAtLeast(0)
  // Both range markers are persistent and end at replacementOffset. The replacement marker starts
  // at replacementStartOffset and the completion marker starts at the identifier start.
  return new(CompletionSubSession) {
    it[CompletionSubSession.parentCompletionAttr] = completionSession
    // range-marker used to store range of items that are going to be replaced by completion
    it[CompletionSubSession.replacementRangeMarkerAttr] =
      createRangeMarker(
        document = completionSession.editor.document,
        startOffset = replacementStartOffset,
        endOffset = replacementOffset,
        persistent = true,
      )
    it[CompletionSubSession.completionRangeMarkerAttr] =
      createRangeMarker(
        document = completionSession.editor.document,
        startOffset = identifierStartOffset,
        endOffset = replacementOffset,
        persistent = true,
      )
    // The sub-session starts empty: no items, list hidden, not typo tolerant and in the Sending
    // state. handleBatchFinished and the collector change these later.
    it[CompletionSubSession.rawItemsAttr] = persistentHashMapOf()
    it[CompletionSubSession.filteredItemsAttr] = MutableStateFlow(FilteredItems(SortedSet(), persistentHashMapOf()))
    it[CompletionSubSession.smartAttr] = completionFlowWrapper.smart
    it[CompletionSubSession.preselectAttr] = completionFlowWrapper.preselectFirstItem
    it[CompletionSubSession.autoPopupAttr] = autoPopup
    it[CompletionSubSession.allowToRestartWhileNoPopupShownAttr] = completionFlowWrapper.allowRestartWhileNoPopupShown
    it[CompletionSubSession.showListAttr] = false
    it[CompletionSubSession.insertingAttr] = false
    it[CompletionSubSession.toBeReplacedWithRestartedAttr] = false
    it[CompletionSubSession.completionItemsStateAttr] = CompletionItemsState.Sending
    it[CompletionSubSession.alwaysReplaceAttr] = false
    it[CompletionSubSession.typoTolerantAttr] = false
    it[CompletionSubSession.restartCompletionPrefixConditionsAttr] = emptyList()
    // The prefix is the text between the identifier start and the completion offset; with
    // identifier start 4 and offset 8 in "val fooB", it is "fooB".
    it[CompletionSubSession.completionPrefixAttr] = completionSession.editor.document.text.view().string(identifierStartOffset.toInt(), completionOffset.toInt())
    it[CompletionSubSession.primaryCaretPositionAttr] = SourcePosition(completionSession.editor.document, completionOffset)
    it[CompletionSubSession.wrappedCompletionFlowAttr] = completionFlowWrapper
  }
}

/**
 * Creates a sub-session for [request] and starts handling prefix changes for it.
 */
suspend fun initCompletionSubSession(
  completionSession: CompletionSessionEntity,
  request: CompletionRequest,
  completionFlowWrapper: WrappedCompletionFlow,
  pluginScope: PluginScope,
  immediatelyAttachToParentCompletion: Boolean,
): CompletionSubSession? =
  change {
    // Returning null here also skips the also block below, so no dispose handler or prefix saga is
    // started.
    if (completionSession.exists().not()) {
      CompletionSessionEntity.logger.debug { "completionSession does not exist, can not create a subSession" }
      return@change null
    }
    // Closes the editor's other popups so that only this session's popup remains.
    closeAllPopupsExcept(completionSession.editor, except = { it == completionSession })

    val initialOffsetAnchor = request.offsetAnchor
    val identifierStartOffset = identifierEdge(initialOffsetAnchor.offset, completionSession.editor.document.text, false)
    // The replacement offset is rebased to the current text with Sticky.RIGHT. An inconsistent
    // result is only logged, and creation continues.
    val replacementOffset = completionFlowWrapper.initialized.replacementOffset.rebase(Sticky.RIGHT).offset
    if (replacementOffset < identifierStartOffset || replacementOffset < initialOffsetAnchor.offset) {
      CompletionSessionEntity.logger.error {
        "Incorrect replacement offset: $replacementOffset.\n" +
        "Replacement offset before rebase: ${completionFlowWrapper.initialized.replacementOffset}.\n" +
        "Initial offset: ${initialOffsetAnchor.offset}.\n" +
        "Identifier start offset: $identifierStartOffset.\n" +
        "Text: ${completionSession.editor.document.text}"
      }
    }

    val subSession = createCompletionSubSession(
      completionSession = completionSession,
      completionOffset = initialOffsetAnchor.offset,
      identifierStartOffset = identifierStartOffset,
      replacementOffset = replacementOffset.coerceAtLeast(identifierStartOffset),
      completionFlowWrapper = completionFlowWrapper,
      autoPopup = request.autoPopup
    )
    // When not attached here, the prefix saga below waits until something else makes this the
    // session's sub-session.
    if (immediatelyAttachToParentCompletion) {
      set(completionSession, CompletionSessionEntity.SubSessionAttr, subSession)
    }
    subSession
  }?.also { subSession ->
  subSession.onDispose(pluginScope) {
    pluginScope.saga { disposeSaga(completionFlowWrapper) }
  }

  // The saga runs for this sub-session and only begins reporting prefix changes once the session
  // points at it.
  pluginScope.saga(subSession) {
    waitFor { completionSession.subSession == subSession }
    rpcHandlePrefixChangesAndRestartWhenNeeded(subSession, completionFlowWrapper)
  }
}

// offset captured for the primary caret, or the furthest captured caret when the primary one is missing
internal fun CompletionInsertionMarkers.mainCaretCapturedOffset(editor: EditorEntity): CapturedOffset =
  capturedCarets[editor.multiCaret.primaryCaret.caretId]
    ?: capturedCarets.values.maxByOrNull { it.offset }!!

internal suspend fun performInsertHandler(
  itemId: UID,
  editor: EditorEntity,
  completionInsertionMarkers: CompletionInsertionMarkers,
  completionChar: Char,
  undoGroupKey: UndoGroupKey,
  pluginScope: CoroutineScope,
) =
  withEntities(editor) {
    // insertWithMarkers returns the insertion result paired with the main caret offset, which is
    // needed to apply the edit.
    val (result, mainCaretCapturedOffset) = retry {
      insertWithMarkers(completionInsertionMarkers, editor, itemId, completionChar)
    }
    // A null result means there is nothing to apply, and the editor is left unchanged.
    if (result != null) applyMultiCaretInsertionResult(editor, result, pluginScope, undoGroupKey, mainCaretCapturedOffset)
  }

internal suspend fun applyMultiCaretInsertionResult(
  editor: EditorEntity,
  result: InsertionResult,
  pluginScope: CoroutineScope,
  undoGroupKey: UndoGroupKey,
  mainCaretCapturedOffset: CapturedOffset,
) {
  // we need this DBs to rebase the snippet
  val dbBefore = db()
  // The edit runs under undoGroupKey within one transaction, which returns the primary caret
  // offset after the insertion.
  val placedCaretOffset = change {
    editor.edit(this, undoGroupKey) { insertionEdit(result, mainCaretCapturedOffset, editor) }

    editor.multiCaret.primaryCaret.offset
  }
  val dbAfter = db()
  // the editor may have been removed during the edit
  if (editor.exists().not()) {
    return
  }
  // Null when the result has no placement snippet.
  val rebased = result.placementSnippet?.let { rebaseSnippet(it, dbBefore, dbAfter) }
  if (rebased != null) {
    CompletionSessionEntity.logger.debug {
      "Emplacing snippet: $rebased"
    }
    // The snippet is emplaced at the caret offset recorded right after the edit.
    emplaceSnippet(rebased,
                   editor,
                   pluginScope,
                   placedCaretOffset)
  }
  // A chained completion schedules a new smart completion at the caret once the insertion and
  // snippet are applied.
  if (result.chainedCompletionTriggered) scheduleCompletion(editor,
                                                            smart = true,
                                                            cleanupTrigger = true,
                                                            chainedCompletion = true,
                                                            position = CompletionOffset.UseCaret)
}
