/*
 * Runs a code-completion popup session in the editor: an entity with its attributes, plus helpers
 * that filter, rank and re-rank completion items as the user types. New items enter through
 * addCompletionItems, which indexes them, merges them into the subsession's raw items and runs
 * them through adjustItem, which scores each against the typed prefix with a cached matcher. On
 * every document commit, the entity's component compares the primary caret with the subsession's
 * completion range. It then closes the session, sends a soft restart request, or recomputes the
 * prefix and rebuilds the filtered items. ML sorting, when a context exists, reweights items after
 * every filtering pass.
 */
package fleet.frontend.code.completion

import andel.editor.DocumentComponent
import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence

import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.document.SourcePosition
import fleet.common.document.createRangeMarker
import fleet.common.document.languageId
import fleet.compose.theme.text.TextMatching
import fleet.frontend.code.completion.sorting.getOrCreateMLSortingContext
import fleet.frontend.code.inlineCompletion.inlineMultilineCompletionIsVisible
import fleet.frontend.editor.CancellableEditorSagaEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.getMultiCaret
import fleet.frontend.editor.multiCaret
import fleet.frontend.ui.toMatcher
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.saga
import fleet.kernel.timestamp
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import fleet.util.SortedSet
import fleet.util.UID
import fleet.util.logging.KLoggers
import fleet.util.singleOrNullOrThrow
import fleet.util.text.Codepoint
import fleet.util.text.Direction
import fleet.util.text.codepoints

import kotlinx.collections.immutable.mutate
import kotlinx.collections.immutable.toPersistentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.serializer

import noria.model.PopupPlace

/**
 * A popup entity tied to one editor; it does nothing on commit until a subsession is attached.
 */
data class CompletionSessionEntity(override val eid: EID) : EditorPopupEntity {
  /**
   * A rendezvous channel created in createEmptyCompletionSession and closed when the session is
   * disposed.
   */
  val cleanupTrigger: Channel<Unit> by CleanupTriggerAttr

  /**
   * A conflated channel, so only the newest soft restart request is kept and trySend succeeds as
   * long as the channel is open.
   */
  val restartCommands: Channel<SoftRestartRequest> by RestartCommandsAttr

  /**
   * Null until the session is initialized; the subsession is deleted along with this entity.
   */
  val subSession by SubSessionAttr

  /**
   * Throws IllegalArgumentException when the subsession is unset or has already been deleted.
   */
  fun assertiveSubSession(): CompletionSubSession {
    val subSession = subSession
    require(subSession != null) { "Subsession must be set at this CompletionSessionEntity" }
    require(subSession.exists()) { "SubSession must exist" }
    return subSession
  }
  /**
   * Checks only that the reference is set, not that the subsession still exists.
   */
  val isInitialized get() = subSession != null

  val cancellableEditorSagaEntity by CancellableEditorSagaEntityAttr

  val showDocumentation by ShowDocumentationAttr

  val showAbove by ShowAboveAttr

  val popupPlace by PopupPlaceAttr

  /**
   * Component that keeps the completion session in sync with the caret and the document text,
   * closing or restarting the session when the caret leaves the completion range.
   */
  override fun asComponent(changeScope: ChangeScope): DocumentComponent = object : DocumentComponent {
    override fun onCommit() {
      val self = this@CompletionSessionEntity
      // Skips deleted or uninitialized sessions, and commits made while an item is being inserted.
      if (!self.exists() || self.subSession == null || self.assertiveSubSession().inserting) return

      // The generation is bumped on every handled commit, before any close or restart below.
      changeScope.getOrCreateMLSortingContext(self)?.increaseGeneration()

      val subSession = self.assertiveSubSession()
      val currentOffset = self.editor.getMultiCaret().primaryCaret.position.offset.toLong()
      val newPosition = SourcePosition(self.document, currentOffset)

      // The lower bound is strict and the upper bound inclusive: with range 10..15, offset 10
      // closes the session and offset 15 keeps it open.
      if (currentOffset > subSession.completionRangeMarker.range.start && currentOffset <= subSession.completionRangeMarker.range.end) {
        val charSequence = self.editor.document.text
        // identifierEdge returns the caret offset itself when the neighbouring codepoint is not an
        // identifier part, so start == end == offset means no identifier touches the caret.
        val identifierStart = identifierEdge(currentOffset, charSequence, false)
        val identifierEnd = identifierEdge(currentOffset, charSequence, true)
        val noIdentifierOnTheRight =
          identifierStart == currentOffset && currentOffset == identifierEnd && !(atCompletionSequencePoint(currentOffset, self.editor.document))
        if (noIdentifierOnTheRight) {
          logger.debug { "We have no identifier on the right and on the left, closing the completion" }
          self.close(changeScope)
          return
        }

        // Text from the replacement start to the caret; if the caret is left of the start,
        // coerceAtMost yields an empty string. Example: start 20, caret 23 gives three characters.
        val newCompletionPrefix = self.editor.document.let { document ->
          document.text.view().string(subSession.replacementRangeMarker.range.start.toInt().coerceAtMost(currentOffset.toInt()), currentOffset.toInt())
        }
        // Equality counts as going before the range, which forces a restart when the whole prefix
        // is deleted.
        val offsetWentBeforeCompletionRange = currentOffset <= subSession.replacementRangeMarker.range.start
        // Must run before the new prefix is stored, because shouldRestartBasedOnPrefix compares it
        // with the previously stored prefix.
        if (self.shouldRestartBasedOnPrefix(newCompletionPrefix) || offsetWentBeforeCompletionRange) {
          logger.debug { if (offsetWentBeforeCompletionRange) "Offset went before completionRange.start, scheduling completion restart" else "New prefix satisfies the restart condition, scheduling completion restart" }
          changeScope.createAnchorAndScheduleRestart(subSession)
          return
        }

        changeScope.set(subSession, CompletionSubSession.completionPrefixAttr, newCompletionPrefix)
        changeScope.set(subSession, CompletionSubSession.primaryCaretPositionAttr, newPosition)

        val (adjustedCompletions, maxPrefix) = changeScope.adjustItemsAndSortWithML(subSession, currentOffset)

        // An empty result only closes the session once no more items are coming; while items are
        // still loading, the session stays open.
        if (subSession.completionItemsState === CompletionItemsState.Finished && adjustedCompletions.isEmpty()) {
          if (atCompletionSequencePoint(currentOffset, self.editor.document)) {
            logger.debug { "There are no items left to adjust, but completion sequence point has been typed. Do nothing, wait for a soft-restart" }
          }
          else {
            logger.debug {
              "No items left after adjustment + no more items coming. Closing session"
            }
            self.close(changeScope)
          }
          return
        }

        // The new range starts before the caret by the longest matched prefix;
        // updateCompletionRange then moves the start back one more character.
        changeScope.updateCompletionRange(subSession, currentOffset - maxPrefix)
        // Keyed by item uid; if two adjusted items shared a uid, the later one would win.
        val notAdjustedItemsIndex = buildMap {
          adjustedCompletions.forEach { adjustedCompletionItem ->
            put(adjustedCompletionItem.item.uid, adjustedCompletionItem)
          }
        }.toPersistentHashMap()

        // Replaces the whole filtered state, unlike adjustAndAddToFilteredItems, which merges into
        // it.
        subSession.filteredItems.update {
          FilteredItems(adjustedCompletions, notAdjustedItemsIndex)
        }
      }
      else {
        logger.debug { "Offset went out of completionRange, closing the completion" }
        self.close(changeScope)
        return
      }

    }
  }

  companion object : EntityType<CompletionSessionEntity>(CompletionSessionEntity::class, { CompletionSessionEntity(it) }, EditorPopupEntity) {
    internal val logger = KLoggers.logger(CompletionSessionEntity::class)

    val CleanupTriggerAttr = requiredTransient<Channel<Unit>>("cleanupTrigger")
    val RestartCommandsAttr = requiredTransient<Channel<SoftRestartRequest>>("restartCommands")
    // Cascade delete removes the subsession when this session is deleted.
    val SubSessionAttr = optionalRef<CompletionSubSession>("subSession", RefFlags.CASCADE_DELETE)

    /**
     * Corresponding cancellableEditorSagaEntity.
     */
    val CancellableEditorSagaEntityAttr = optionalRef<CancellableEditorSagaEntity>(
      "cancellableEditorSagaEntity",
      RefFlags.CASCADE_DELETE,
      RefFlags.CASCADE_DELETE_BY,
    )

    val ShowDocumentationAttr = requiredValue("showDocumentation", Boolean.serializer())

    val ShowAboveAttr = requiredValue("showAbove", Boolean.serializer())

    // Transient and optional; createEmptyCompletionSession leaves it unset.
    val PopupPlaceAttr = optionalTransient<PopupPlace>("popupPlace")
  }

}

/**
 * Ensures at most one WaitForReindexingEntity per editor; the check is repeated inside change
 * because another change may create one after the cheap check outside.
 */
suspend fun alwaysWaitForReindexingWhenCompletingInEditor(editorEntity: EditorEntity) {
  if (entityOnNonUniqueAttribute(WaitForReindexingEntity.EditorAttr, editorEntity) == null) {
    change {
      val entity = entityOnNonUniqueAttribute(WaitForReindexingEntity.EditorAttr, editorEntity)
      if (entity == null) {
        new(WaitForReindexingEntity) {
          it[WaitForReindexingEntity.EditorAttr] = editorEntity
        }
      }
      else {
        entity
      }
    }
  }
}

/**
 * True once alwaysWaitForReindexingWhenCompletingInEditor has run for this editor.
 */
val EditorEntity.alwaysWaitForReindexing: Boolean
  get() = entityOnNonUniqueAttribute(WaitForReindexingEntity.EditorAttr, this) != null

/**
 * Does nothing if the subsession is already deleted. Otherwise it marks the subsession to be
 * replaced, then queues a restart that keeps the smart and autoPopup flags and the timestamp of
 * the database before this change.
 */
fun ChangeScope.createAnchorAndScheduleRestart(
  subSession: CompletionSubSession,
) {
  if (subSession.exists()) {
    val caretAnchor = mainCaretAsAnchorBoundToCompletion(subSession.parentCompletion)
    val restartRequest = SoftRestartRequest(caretAnchor, subSession.smart, subSession.autoPopup, dbBefore.timestamp)
    subSession[CompletionSubSession.toBeReplacedWithRestartedAttr] = true
    val sendSuccessful = subSession.parentCompletion.restartCommands.trySend(restartRequest)
    // trySend on the conflated channel fails only when the channel is closed, so this throws after
    // disposal.
    require(sendSuccessful.isSuccess) {}
  }
}

/**
 * The when has a single branch, so any non-empty condition list restarts on a prefix change, and
 * an empty list never does.
 */
internal fun CompletionSessionEntity.shouldRestartBasedOnPrefix(newPrefix: String): Boolean = assertiveSubSession().let { subSession ->
  val completionPrefix = subSession.completionPrefix
  if (newPrefix == completionPrefix) {
    // Prefix hasn't changed, so nothing to do
    false
  }
  else {
    subSession.restartCompletionPrefixConditions.any {
      when (it) {
        CompletionMetadata.RestartOn.AnyPrefixChange -> true
      }
    }
  }
}

// we need it just to make the loop over completion items return the `maxPrefixLength` to output
// + can include the items themselves into it
// -- or return a pair
internal fun ChangeScope.adjustItemsAndSortWithML(
  subSession: CompletionSubSession,
  currentMainCaretOffset: Long,
): Pair<SortedSet<AdjustedCompletionItem>, Int> {
  val unadjustedItems = subSession.rawItems.values
  // Matchers are cached by matching start offset and case sensitivity, so items with the same
  // prefix length and case mode share one matcher and prefix string.
  val matcherCache = HashMap<MatcherKey, Pair<TextMatching.Matcher, String>>()
  var maxPrefixLength = 0

  // Builds a fresh sorted set of the items that still match, tracking the longest prefix any of
  // them would replace.
  val adjustedItems = unadjustedItems.fold(SortedSet<AdjustedCompletionItem>()) { acc, v ->
    val adjustedItem = subSession
      .adjustItem(
        v,
        subSession.initialOffset(),
        currentMainCaretOffset,
        subSession.typoTolerant,
        matcherCache)

    if (adjustedItem != null) {
      if (adjustedItem.prefixLength > maxPrefixLength) maxPrefixLength = adjustedItem.prefixLength
      acc.add(adjustedItem)
    }
    else {
      acc
    }
  }

  val sortedItems = applyFinalSorterIfAvailable(adjustedItems, subSession.parentCompletion)
  return Pair(sortedItems, maxPrefixLength)
}

/**
 * Returns null when no lookup string matches. Example: initialOffset 30, item prefixLength 3,
 * caret 35 gives matched text 27..35 (8 chars), so the new prefixLength is 8 plus
 * prefixAdditionToDelete.
 */
private fun CompletionSubSession.adjustItem(
  indexedItem: IndexedCompletionItem,
  initialOffset: Long,
  currentMainCaretOffset: Long,
  typoTolerant: Boolean,
  matcherCache: HashMap<MatcherKey, Pair<TextMatching.Matcher, String>>,
): AdjustedCompletionItem? {
  val completionItem = indexedItem.item
  // Clamped at 0 so an item prefix longer than the text before initialOffset cannot give a
  // negative offset.
  val matchingStartOffset = (initialOffset - completionItem.prefixLength).coerceAtLeast(0)

  val (matcher, matchedPrefix) = matcherCache.computeIfAbsent(MatcherKey(matchingStartOffset, completionItem.caseSensitive)) {
    val prefix = parentCompletion
      .document
      .text
      .view()
      .charSequence(matchingStartOffset, currentMainCaretOffset.coerceAtLeast(matchingStartOffset))
      .toString()

    createCompletionPrefixMatcher(prefix, completionItem.caseSensitive, typoTolerant) to prefix
  }
  // if we typed a space once before and it's still there, then we need to hide items that don't have it
  val whitespaceInTheMiddle = matchedPrefix.count { it== ' '}

  // A prefix such as "a b" (one space) rejects a lookup string with no spaces by returning
  // Int.MIN_VALUE; otherwise the matcher's degree is used.
  fun filteringOutBasedOnTheWhiteSpace(lookupStringToWhiteCount: String): Int {
    val count = whitespaceInTheMiddle
    return if (count != 0 && count  > lookupStringToWhiteCount.count { it == ' ' }) {
      Int.MIN_VALUE
    }
    else {
      matcher.matchingDegree(lookupStringToWhiteCount)
    }
  }

  // The best degree over all lookup strings; an item with none scores Int.MIN_VALUE and is
  // dropped.
  val matchScore = completionItem
    .lookupStrings
    .maxOfOrNull(::filteringOutBasedOnTheWhiteSpace) ?: Int.MIN_VALUE

  // Int.MIN_VALUE marks a non-match, whether it comes from the whitespace rule or from the matcher
  // itself.
  return if (matchScore > Int.MIN_VALUE) {
    val newPrefixLength = matchedPrefix.length + (completionItem.prefixAdditionToDelete ?: 0)
    AdjustedCompletionItem(indexedItem, newPrefixLength, matchScore, matcher)
  }
  else null
}

fun createCompletionPrefixMatcher(prefix: String, caseSensitive: Boolean, typoTolerant: Boolean): TextMatching.Matcher {
  // The leading '*' lets NameUtil match the prefix at later word boundaries, not only at the start
  // of the name.
  val matcherBuilder = NameUtil.buildMatcher("*$prefix")
  val builderWithTypoTolerance = if (typoTolerant) {
    matcherBuilder.typoTolerant()
  }
  else {
    matcherBuilder
  }
  val matcher = if (caseSensitive) {
    // FIRST_LETTER enforces case only on the first letter of the pattern.
    builderWithTypoTolerance.withCaseSensitivity(NameUtil.MatchingCaseSensitivity.FIRST_LETTER).build()
  }
  else {
    builderWithTypoTolerance.build()
  }
  return matcher.toMatcher()
}

/**
 * Gives each new uid an index after the existing raw items, in first-seen order; duplicates in the
 * batch keep the last occurrence. Example: startIndex 5 and items [A1, B, A2] give A2 index 5 and
 * B index 6.
 */
fun ChangeScope.addCompletionItems(subSession: CompletionSubSession, items: List<CompletionItem>) {
  val startIndex = subSession.rawItems.size
  val uidToIndex = mutableMapOf<UID, Int>()
  var index = 0
  items.forEach {
    if (!uidToIndex.contains(it.uid)) {
      uidToIndex[it.uid] = startIndex + index
      index++
    }
  }
  val indexedItems = items.asReversed() // to establish that fresher is better
    .distinctBy { it.uid }
    .map {
      IndexedCompletionItem(requireNotNull(uidToIndex[it.uid]), it)
    }

  val oldItems = subSession.rawItems
  // Items whose uid is already present replace the old entry, including its index.
  subSession[CompletionSubSession.rawItemsAttr] = oldItems.mutate { items -> indexedItems.forEach { items[it.item.uid] = it } }
  adjustAndAddToFilteredItems(subSession, indexedItems)
}

/**
 * Adjusts only the given items and merges them into the filtered state; returns whether any of
 * them matched, not whether filtered items is non-empty.
 */
private fun ChangeScope.adjustAndAddToFilteredItems(subSession: CompletionSubSession,
                                                    indexedItems: Collection<IndexedCompletionItem>): Boolean {
  val editor = subSession.parentCompletion.editor
  val mainCaret = editor.multiCaret.primaryCaret
  val currentMainCaretOffset = mainCaret.position.offset
  val matcherCache = HashMap<MatcherKey, Pair<TextMatching.Matcher, String>>()

  val adjustedItems: List<AdjustedCompletionItem> =
    indexedItems.mapNotNull {
      subSession.adjustItem(
        it,
        subSession.initialOffset(),
        currentMainCaretOffset,
        subSession.typoTolerant,
        matcherCache
      ).also { newItem ->
        if (newItem != null // update replacement range based on the changed prefix
            && currentMainCaretOffset - newItem.prefixLength <= subSession.completionRangeMarker.range.start
        ) {
          updateCompletionRange(subSession, currentMainCaretOffset - newItem.prefixLength)
        }
      }
    }

  subSession.filteredItems.update { (old, oldIndex) ->
    val (new, withFrozen) = adjustedItems.fold(old.linear()) { acc, v ->
      val oldValue = oldIndex[v.item.uid]
      // An item already shown is replaced but keeps its frozenIndex; the set is edited in linear
      // mode and frozen again with forked().
      if (oldValue != null) acc.remove(oldValue).add(v.copy(frozenIndex = oldValue.frozenIndex))
      else acc.add(v)
    }.forked() to oldIndex.mutate { index ->
      adjustedItems.forEach { v ->
        val key = v.item.uid
        val oldValue = index[key]
        // The uid index is updated the same way, so the set and the index stay consistent.
        if (oldValue != null) index[key] = v.copy(frozenIndex = oldValue.frozenIndex)
        else index[key] = v
      }
    }

    FilteredItems(
      applyFinalSorterIfAvailable(new, subSession.parentCompletion),
      withFrozen)
  }

  return adjustedItems.isNotEmpty()
}

/**
 * Returns the input unchanged when there is no ML sorting context; otherwise it rebuilds the set
 * with each item's mlScore, and the !! throws if the weights lack an item's uid.
 */
private fun ChangeScope.applyFinalSorterIfAvailable(
    previousItems: SortedSet<AdjustedCompletionItem>,
    parentCompletion: CompletionSessionEntity,
) = getOrCreateMLSortingContext(parentCompletion)?.let { mlSortingContext ->
    val itemsToSort = previousItems.map { it.toMLView() }
    val weights = mlSortingContext.assignWeights(itemsToSort)
    previousItems.elements().fold(SortedSet<AdjustedCompletionItem>()) { acc, v ->
      acc.add(v.copy(mlScore = weights.getItemsUIDsWithScores()[v.item.uid]!!))
    }
  } ?: previousItems

/**
 * This method assumes that the popup items aren't yet shown.<br>
 * Be careful, this method can return false if after recalculation of all the items, there are no items to show. In this case, the popup aren't
 * supposed to be shown.<br>
 */
fun ChangeScope.switchToTypoTolerantAndReAdjust(subSession: CompletionSubSession): Boolean {
  // Filtered items are expected to be empty here; if they are not, it logs an error and reports
  // true without changing anything.
  if (subSession.filteredItems.value.items.isNotEmpty()) {
    CompletionSessionEntity.logger.error {
      "Asked to switch to typoTolerant mode, while there are some filteredItems present. Ignoring."
    }
    return true
  }

  // Must be set first, because adjustAndAddToFilteredItems reads subSession.typoTolerant when it
  // builds matchers.
  subSession[CompletionSubSession.typoTolerantAttr] = true

  return adjustAndAddToFilteredItems(subSession, subSession.rawItems.values)
}

/**
 * Example: new start 12 and replacement end 18 give a marker over 11..18, with the start clamped
 * at 0. The marker is replaced only if its range changed, and the old one is deleted after the new
 * one is stored.
 */
internal fun ChangeScope.updateCompletionRange(subSession: CompletionSubSession, newCompletionStartOffset: Long) {
  val replacementRange = subSession.replacementRangeMarker.range
  val oldMarker = subSession.completionRangeMarker
  val newMarker = TextRange((newCompletionStartOffset - 1).coerceAtLeast(0), replacementRange.end)

  if (oldMarker.range != newMarker) {
    subSession[CompletionSubSession.completionRangeMarkerAttr] =
      createRangeMarker(subSession.parentCompletion.editor.document, newMarker.start, newMarker.end, false, true)
    delete(oldMarker)
  }
}

/**
 * Walks codepoints from the offset in the given direction, stopping at the first one that is not a
 * Unicode identifier part, and returns the offset reached.
 */
fun identifierEdge(offset: Long, text: Text, forward: Boolean): Long {
  var index = offset.toInt()
  val textView = text.view()
  for (codepoint in textView.charSequence().codepoints(offset.toInt(), if (forward) Direction.FORWARD else Direction.BACKWARD)) {
    if (!Codepoint.isUnicodeIdentifierPart(codepoint)) break
    index += if (forward) codepoint.charCount else -codepoint.charCount
  }
  return index.toLong()
}

/**
 * Lets the document language decide, from the text before the caret, whether the last typed symbol
 * is a completion sequence point.
 */
internal fun atCompletionSequencePoint(mainCaretOffset: Long, document: DocumentEntity) =
  document.text.view().charSequence(0, mainCaretOffset).let {
    document.languageId.completionPopupSpecificsForLanguage().symbolIsCompletionSequencePoint(it)
  }

/**
 * Finds this editor's completion session among its editor components.
 */
val EditorEntity.completionSession: CompletionSessionEntity?
  get() = entities(EditorComponentEntity.editorAttr, this).filterIsInstance<CompletionSessionEntity>().singleOrNullOrThrow()

/**
 * Both subSession and saga start as null, so onCommit ignores commits until a subsession is
 * attached; showAbove is set when inline multiline completion is visible.
 */
fun ChangeScope.createEmptyCompletionSession(editor: EditorEntity, anchor: LocalAnchor,
                              pluginScope: PluginScope, showDocumentation: Boolean): CompletionSessionEntity {
  val cleanupTrigger = Channel<Unit>(Channel.RENDEZVOUS)
  val restartRequests = Channel<SoftRestartRequest>(Channel.CONFLATED)


  return new(CompletionSessionEntity) {
    it[DocumentComponentEntity.documentAttr] = editor.document
    it[EditorComponentEntity.editorAttr] = editor
    it[EditorPopupEntity.anchorAttr] = anchor
    it[CompletionSessionEntity.CancellableEditorSagaEntityAttr] = null
    it[CompletionSessionEntity.SubSessionAttr] = null
    it[CompletionSessionEntity.CleanupTriggerAttr] = cleanupTrigger
    it[CompletionSessionEntity.RestartCommandsAttr] = restartRequests
    it[CompletionSessionEntity.ShowAboveAttr] = inlineMultilineCompletionIsVisible(editor)
    it[CompletionSessionEntity.ShowDocumentationAttr] = showDocumentation
  }.also { completionSession ->
    val mlSortingContext = getOrCreateMLSortingContext(completionSession)
    // On disposal, both channels are closed and a saga is started with the ML sorting context.
    completionSession.onDispose(pluginScope) {
      CompletionSessionEntity.logger.trace { "completion session is disposed" }
      cleanupTrigger.close()
      restartRequests.close()
      pluginScope.saga {
        commitNoItemSaga(mlSortingContext)
      }
    }
  }
}
