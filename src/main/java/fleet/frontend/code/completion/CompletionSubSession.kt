package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.RangeMarkerEntity
import fleet.common.document.SourcePosition
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import fleet.util.UID
import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.serializer

/** The offset used to request the completion list */
fun CompletionSubSession.completionListOffset(): Long {
  return identifierEdge(initialOffset(), parentCompletion.document.text, false)
}

/** The offset until which we want to replace */
fun CompletionSubSession.replacementOffset(): Long {
  return replacementRangeMarker.range.end
}

/** One past the replacement start for a non-empty replacement, clamped to the document end */
fun CompletionSubSession.initialOffset(): Long {
  val replacementRange = replacementRangeMarker.range
  return if (replacementRange.isEmpty) replacementRange.start
  else (replacementRange.start + 1)
    .coerceAtMost(parentCompletion.document.text.charCount.toLong())
}

/**
 * One round of a completion session: the items that one request brought, where they complete the
 * text, and how the popup shows them. A soft restart makes a new sub-session that replaces this
 * one once its first items arrive.
 */
data class CompletionSubSession(override val eid: EID) : Entity {
  val parentCompletion: CompletionSessionEntity by parentCompletionAttr
  val replacementRangeMarker: RangeMarkerEntity by replacementRangeMarkerAttr
  val completionRangeMarker: RangeMarkerEntity by completionRangeMarkerAttr
  var rawItems: PersistentMap<UID, IndexedCompletionItem> by rawItemsAttr
  val filteredItems: MutableStateFlow<FilteredItems> by filteredItemsAttr
  val smart: Boolean by smartAttr
  val preselect: Boolean by preselectAttr
  val autoPopup: Boolean by autoPopupAttr
  val allowToRestartWhileNoPopupShown: Boolean by allowToRestartWhileNoPopupShownAttr
  var showList: Boolean by showListAttr
  val inserting: Boolean by insertingAttr
  val toBeReplacedWithRestarted: Boolean by toBeReplacedWithRestartedAttr
  val completionItemsState: CompletionItemsState by completionItemsStateAttr
  val alwaysReplace: Boolean by alwaysReplaceAttr
  val typoTolerant: Boolean by typoTolerantAttr
  var restartCompletionPrefixConditions: List<CompletionMetadata.RestartOn> by restartCompletionPrefixConditionsAttr
  val completionPrefix: String by completionPrefixAttr
  val primaryCaretPosition: SourcePosition by primaryCaretPositionAttr
  val wrappedCompletionFlow: WrappedCompletionFlow by wrappedCompletionFlowAttr
  /** The document version that the last finished batch of items was computed on. */
  var batchVersion: Long? by batchVersionAttr

  /** Where the chosen item's insertion is completed: the service that gave the items. */
  val completionApiInserterFacade: CompletionApiInserterFacade get() = wrappedCompletionFlow

  /** Asks the session for a soft restart at the caret. */
  fun restartSubSessionChange(changeScope: ChangeScope) {
    changeScope.createAnchorAndScheduleRestart(this)
  }

  /** Adds a chunk of items to this sub-session (a new batch first drops the items of the last one). */
  context(changeScope: ChangeScope)
  fun batchChange(
    restartOnItems: List<CompletionMetadata.RestartOn>,
    newBatch: Ref.BooleanRef,
    items: List<CompletionItem>,
    incomingReceivedDuringSession: Ref.BooleanRef,
    onFirst: ChangeScope.() -> Unit,
    newIncomingReceivedDuringSession: Ref.BooleanRef,
    newIncomingReceivedDuringBatch: Ref.BooleanRef,
  ) {
    CompletionResultsChange(this, restartOnItems, newBatch, ArrayList(items), incomingReceivedDuringSession, onFirst,
                            newIncomingReceivedDuringSession, newIncomingReceivedDuringBatch)(changeScope)
  }

  /** Notes the document version that a finished batch was computed on. */
  context(changeScope: ChangeScope)
  fun batchFinishedChange(batch: CompletionMetadata.BatchFinished) {
    BatchVersionChange(this, batch)(changeScope)
  }

  companion object : EntityType<CompletionSubSession>(CompletionSubSession::class, ::CompletionSubSession) {
    val parentCompletionAttr = requiredRef<CompletionSessionEntity>("parentCompletion", RefFlags.CASCADE_DELETE_BY)
    val replacementRangeMarkerAttr = requiredRef<RangeMarkerEntity>("replacementRangeMarker", RefFlags.CASCADE_DELETE)
    val completionRangeMarkerAttr = requiredRef<RangeMarkerEntity>("completionRangeMarker", RefFlags.CASCADE_DELETE)
    val rawItemsAttr = requiredTransient<PersistentMap<UID, IndexedCompletionItem>>("rawItems")
    val filteredItemsAttr = requiredTransient<MutableStateFlow<FilteredItems>>("filteredItems")
    val smartAttr = requiredValue("smart", Boolean.serializer())
    val preselectAttr = requiredValue("preselect", Boolean.serializer())
    val autoPopupAttr = requiredValue("autoPopup", Boolean.serializer())
    val allowToRestartWhileNoPopupShownAttr = requiredValue("allowToRestartWhileNoPopupShown", Boolean.serializer())
    val showListAttr = requiredValue("showList", Boolean.serializer())
    val insertingAttr = requiredValue("inserting", Boolean.serializer())
    val toBeReplacedWithRestartedAttr = requiredValue("toBeReplacedWithRestarted", Boolean.serializer())
    val completionItemsStateAttr = requiredTransient<CompletionItemsState>("completionItemsState")
    val alwaysReplaceAttr = requiredValue("alwaysReplace", Boolean.serializer())
    val typoTolerantAttr = requiredValue("typoTolerant", Boolean.serializer())
    val restartCompletionPrefixConditionsAttr = requiredTransient<List<CompletionMetadata.RestartOn>>("restartCompletionPrefixConditions")
    val completionPrefixAttr = requiredValue("completionPrefix", String.serializer())
    val primaryCaretPositionAttr = requiredTransient<SourcePosition>("primaryCaretPosition")
    val wrappedCompletionFlowAttr = requiredTransient<WrappedCompletionFlow>("wrappedCompletionFlow")
    val batchVersionAttr = optionalValue("batchVersion", Long.serializer())
  }
}
