/*
 * Stand-in for the host's completion protocol (fleet.protocol.code.completion): the completion
 * items and metadata that a completion service streams, the options of a request, the insertion
 * that a service computes for a chosen item, complete statement, and a snippet's variables.
 */
package fleet.protocol.code.completion

import andel.editor.CaretPosition
import andel.operation.Operation
import andel.text.TextRange
import fleet.api.DocumentLocation
import fleet.api.FileDescriptor
import fleet.api.ProtocolPath
import fleet.api.codeinsight.ProtocolIcon
import fleet.common.document.SourcePosition
import fleet.common.topology.ServiceKey
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** A variable of a snippet that the backend placed: the placeholder it stands in. */
@Serializable
data class VariableInformation(val placeholderIndex: Int)

/** What a completion flow carries: items, and metadata about the session. */
sealed interface CompletionEvent

/** The events that arrived together. */
class CompletionEventChunk(events: List<*>) {
  val events: List<CompletionEvent> = events.filterIsInstance<CompletionEvent>()
}

sealed class CompletionMetadata : CompletionEvent {
  /** The first event of a flow: the session's id and where the completed text ends. */
  data class Initialized(
    val sessionId: UID,
    val replacementOffset: SourcePosition,
    val source: String,
    val preselectFirstItem: Boolean,
    val allowToRestart: Boolean,
  ) : CompletionMetadata() {
    companion object
  }

  /** On which prefix changes the session asks to be restarted. */
  sealed class RestartOn : CompletionMetadata() {
    object AnyPrefixChange : RestartOn()
  }

  /** The items so far were computed on the document version [lastEditId]. */
  data class BatchFinished(val lastEditId: Long) : CompletionMetadata()

  object ShouldRestartImmediately : CompletionMetadata()
}

enum class CompletionItemTag { Deprecated }

/** What the backend knows of an item for the ranking. */
data class BackendMLFeatures(val definedInSameModule: Boolean?, val sdkOrLibrary: Boolean?, val containedInFile: ProtocolPath?)

/** An edit that goes with an item beyond its insertion: [range] of [file], as the version [timestamp] had it (null: the current one). */
data class EditRange(val file: FileDescriptor, val range: TextRange, val timestamp: Long? = null)

data class AdditionalTextEdit(val range: EditRange, val newText: String)

/** An edit relative to the caret: [from] and [to] are offsets from it. */
data class RelativeTextEdit(val from: Long, val to: Long, val newText: String)

/** How an item inserts itself without the backend when completed with one of [completionChars]. */
data class DeclarativePayloadItem(
  val completionChars: Set<Char>,
  val relativeTextEdits: List<RelativeTextEdit>,
  val cursorOffsetAfter: Long,
  val postResolveOnBackend: Boolean,
  val afterCompletionActions: List<DaemonApi.QuickFixAction>,
)

sealed class CompletionItem : CompletionEvent {
  abstract val uid: UID
  /** The length of the prefix before the caret that the item completes. */
  abstract val prefixLength: Int
  abstract val lookupStrings: Collection<String>
  abstract val presentationText: String
  open val tailText: String? get() = null
  open val typeText: String? get() = null
  open val icon: ProtocolIcon? get() = null
  open val caseSensitive: Boolean get() = false
  open val prefixAdditionToDelete: Int? get() = null
  open val priorityMajor: Int get() = 0
  open val priorityMinor: Int get() = 0
  open val mlFeatures: BackendMLFeatures? get() = null
  open val additionalTextEdits: List<AdditionalTextEdit> get() = emptyList()
  open val tags: Set<CompletionItemTag> get() = emptySet()

  /** An item that inserts [insertText] (else its first lookup string) in place of the prefix. */
  class Basic(
    val id: UID,
    lookUpString: Set<String>,
    /** Where the item stands in the order that the service gave. */
    val offset: Int,
    val matchedIndices: Set<Int>,
    val completedPrefixLength: Int,
    val insertText: String? = null,
    override val tailText: String? = null,
    override val typeText: String? = null,
    override val icon: ProtocolIcon? = null,
    override val priorityMajor: Int = 0,
    override val mlFeatures: BackendMLFeatures? = null,
    override val tags: Set<CompletionItemTag> = emptySet(),
  ) : CompletionItem() {
    override val uid: UID get() = id
    override val prefixLength: Int get() = completedPrefixLength
    override val lookupStrings: Collection<String> = lookUpString
    override val presentationText: String get() = lookupStrings.first()
  }

  /** A snippet offered among the completion items: its TextMate body, and whether its lines take the caret line's indent. */
  class Snippet(
    val description: String?,
    override val typeText: String?,
    val insertText: String,
    val matchedTypos: List<Int>,
    val forcePreselection: Boolean,
    val indent: Boolean,
    val id: UID,
    val completedPrefixLength: Int,
    val offset: Int,
    val matchedIndexes: Set<String>,
  ) : CompletionItem() {
    constructor(insertText: String, indent: Boolean) :
      this(null, null, insertText, emptyList(), false, indent, UID.random(), 0, 0, emptySet())

    override val uid: UID get() = id
    override val prefixLength: Int get() = completedPrefixLength
    override val lookupStrings: Collection<String> get() = matchedIndexes
    override val presentationText: String get() = matchedIndexes.firstOrNull() ?: insertText
    override val tailText: String? get() = description?.let { " $it" }
  }

  /** An item that inserts itself by [payload] where the completion char fits one, else as [fallback]. */
  class DeclarativeInsert(val payload: List<DeclarativePayloadItem>, val fallback: Basic) : CompletionItem() {
    override val uid: UID get() = fallback.uid
    override val prefixLength: Int get() = fallback.prefixLength
    override val lookupStrings: Collection<String> get() = fallback.lookupStrings
    override val presentationText: String get() = fallback.presentationText
    override val tailText: String? get() = fallback.tailText
    override val typeText: String? get() = fallback.typeText
    override val icon: ProtocolIcon? get() = fallback.icon
    override val priorityMajor: Int get() = fallback.priorityMajor
    override val priorityMinor: Int get() = fallback.priorityMinor
    override val mlFeatures: BackendMLFeatures? get() = fallback.mlFeatures
    override val tags: Set<CompletionItemTag> get() = fallback.tags
  }
}

/** What a completion request asks for, at [position]. */
data class CompletionOptions(
  val position: SourcePosition,
  val autoPopup: Boolean,
  val smart: Boolean,
  val waitForReindexing: Boolean,
  val hasMLFeatures: Boolean,
)

/** The range to complete at one caret: [startOffset] to [endOffset], the caret at [primaryCaretOffset]. */
data class InsertionOffsets(val startOffset: Long, val endOffset: Long, val primaryCaretOffset: Long)

/**
 * What inserting an item does beyond the text that the frontend put in: [operation] made against
 * the document version [documentTimestamp], the carets after it, a snippet to go live, and whether
 * completion goes on at once.
 */
data class InsertionResult(
  val documentTimestamp: Long,
  val operation: Operation?,
  val caretPositions: List<CaretPosition>,
  val placementSnippet: PlacementSnippet? = null,
  val chainedCompletionTriggered: Boolean = false,
)

/** What the service answers to a new prefix: go on with the items it sent, or restart. */
enum class NewPrefixResponse { Ignore, Restart }

/** The answer of a local contributor: the items come as [completionFlow]. */
class LocalCompletionResponse(
  movedCaretUID: UID,
  val replacementOffset: SourcePosition,
  preselectionOfFirstItem: Boolean,
  completionFlow: Flow<CompletionEvent>,
  val allowToRestart: Boolean = false,
) {
  val sessionId: UID = movedCaretUID
  val preselectFirstItem: Boolean = preselectionOfFirstItem
  val completionItems: Flow<CompletionEvent> = completionFlow
}

interface CompletionApi {
  /**
   * The items at the options' position: first [CompletionMetadata.Initialized], then items and
   * batch ends; the service may drop the session's state once [cleanupTrigger] is closed.
   */
  suspend fun getCompletionItems(cleanupTrigger: ReceiveChannel<Unit>, options: CompletionOptions): RpcFlow<CompletionEventChunk>

  /** Whether the session [sessionId] must restart now that the prefix at [position] is [prefix]. */
  suspend fun newPrefix(sessionId: UID, position: SourcePosition, prefix: String): NewPrefixResponse

  /** What inserting the item [id] of session [sessionId] does after the frontend put its text in. */
  suspend fun handleInsert(
    sessionId: UID,
    id: UID,
    fileDescriptor: FileDescriptor,
    insertionOffsets: InsertionOffsets,
    otherCaretsInsertionOffsets: List<InsertionOffsets>,
    overtype: Char,
  ): InsertionResult?

  /** Completes the statement at [position]: its brackets closed and the line ended; null where there is nothing to do. */
  suspend fun completeStatement(position: SourcePosition): InsertionResult?

  /** The documentation of [item] in [file]. */
  suspend fun documentation(file: DocumentLocation, item: CompletionItem): Documentation?

  /** The documentation of the item [uid] that the service gave for [file]. */
  suspend fun getDocumentation(file: DocumentLocation, uid: UID): Documentation?

  companion object : ServiceKey<CompletionApi>
}
