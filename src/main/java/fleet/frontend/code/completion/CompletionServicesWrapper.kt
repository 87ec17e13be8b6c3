package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.completion.NewPrefixResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import fleet.common.topology.Service
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionEvent
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionMetadata
import fleet.protocol.code.completion.CompletionOptions
import fleet.protocol.code.completion.LocalCompletionResponse
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.retry
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.async.consumeToChannelIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.datetime.Clock
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Wraps all the logic of communicating with completion services with different rpc models.
 */
suspend fun produceWrappedCompletionFlow(
  foundCompletionServices: Set<Service<CompletionApi>>,
  coroutineScope: CoroutineScope,
  completionRequest: CompletionRequest,
  waitForReindexing: Boolean,
  hasMLFeatures: Boolean,
  cleanupTrigger: Channel<Unit>,
): WrappedCompletionFlow {
  coroutineScope.ensureActive()
  require(foundCompletionServices.isNotEmpty())
  val completionOptionsFactory = object : CompletionOptionsFactory {
    override fun createOptions(): CompletionOptions {
      return CompletionOptions(
        fleet.common.document.SourcePosition(completionRequest.offsetAnchor.document, completionRequest.offsetAnchor.offset),
        completionRequest.autoPopup,
        completionRequest.smart,
        waitForReindexing,
        hasMLFeatures,
      )
    }
  }
  return when (foundCompletionServices.size) {
    1 -> {
      val sagaCompletionApi = foundCompletionServices.single()
      SingleServiceWrappedCompletionFlow.create(
        sagaCompletionApiDeferred = SagaCompletionApiDeferredFactory(sagaCompletionApi),
        coroutineScope = coroutineScope,
        completionOptionsFactory = completionOptionsFactory,
        cleanupTrigger = cleanupTrigger,
      )
    }
    2 -> {
      DuoServiceWrappedCompletionFlow.create(
        sagaCompletionApiDeferredFactories = foundCompletionServices.map { SagaCompletionApiDeferredFactory(it) }.toList(),
        coroutineScope = coroutineScope,
        completionOptionsFactory = completionOptionsFactory,
        cleanupTrigger = cleanupTrigger,
      )
    }
    else -> {
      if (CompletionSessionEntity.logger.isWarnEnabled) {
        CompletionSessionEntity.logger.warn("WrappedCompletionFlow: found more than 2 completion services, will take only 2 instead")
      }
      DuoServiceWrappedCompletionFlow.create(
        sagaCompletionApiDeferredFactories = foundCompletionServices.take(2).map { SagaCompletionApiDeferredFactory(it) },
        coroutineScope = coroutineScope,
        completionOptionsFactory = completionOptionsFactory,
        cleanupTrigger = cleanupTrigger,
      )
    }
  }
}

/**
 * Model is the same, so it's easier to just wrap all the data from the response in special WrappedCompletionFlow entity,
 * see [WrappedLocalResponse]
 */
fun produceWrappedCompletionFlow(localCompletionResponse: LocalCompletionResponse, coroutineScope: CoroutineScope): WrappedCompletionFlow {
  return WrappedLocalResponse(
    completionMetaData = CompletionMetadata.Initialized(
      localCompletionResponse.sessionId,
      localCompletionResponse.replacementOffset,
      "Local",
      localCompletionResponse.preselectFirstItem,
      localCompletionResponse.allowToRestart,
    ),
    isComplete = false,
    itemsHotChannel = localCompletionResponse.completionItems.consumeToChannelIn(coroutineScope),
    startTimeMs = Clock.System.now().toEpochMilliseconds(),
  )
}

/**
 * Creates a wrapper for the case where a completion response is expected but there is nothing to show;
 * its items channel is already closed.
 */
fun createEmptyWrapper(position: SourcePosition): WrappedCompletionFlow {
  val emptyChannel = Channel<CompletionEvent>().also { it.close(IllegalAccessException("channel belongs to empty wrapper, it's not supposed to be read")) }
  return WrappedLocalResponse(
    completionMetaData = CompletionMetadata.Initialized(
      UID.random(),
      position,
      "Empty",
      true,
      false,
    ),
    isComplete = false,
    itemsHotChannel = emptyChannel,
    startTimeMs = Clock.System.now().toEpochMilliseconds(),
  )

}

/**
 * similar to [produceWrappedCompletionFlow], but more convenient for testing scenarios
 */
suspend fun produceWrappedCompletionFlowForTestingPurposes(
  completionApis: List<CompletionApi>,
  completionOptions: CompletionOptions,
  cleanupTrigger: ReceiveChannel<Unit>,
): WrappedCompletionFlow {
  val coroutineScope = CoroutineScope(coroutineContext)
  val completionOptionsFactory = object : CompletionOptionsFactory {
    override fun createOptions(): CompletionOptions {
      return completionOptions
    }
  }
  return when (completionApis.size) {
    1 -> {
      SingleServiceWrappedCompletionFlow.create(
        sagaCompletionApiDeferred = PlainCompletionApiDeferredFactory(completionApis.single()),
        coroutineScope = coroutineScope,
        completionOptionsFactory = completionOptionsFactory,
        cleanupTrigger = cleanupTrigger,
      )
    }
    2 -> {
      DuoServiceWrappedCompletionFlow.create(
        sagaCompletionApiDeferredFactories = completionApis.map { PlainCompletionApiDeferredFactory(it) },
        coroutineScope = coroutineScope,
        completionOptionsFactory = completionOptionsFactory,
        cleanupTrigger = cleanupTrigger,
      )
    }
    else -> {
      throw IllegalArgumentException("Wrong amount of completionApis supplied")
    }
  }
}

/**
 * Unrolls the chunked events of [originalFlow] into a hot channel bound to [coroutineScope] and extracts
 * the leading CompletionMetadata.Initialized message. Returns null if the flow is empty or starts with anything else.
 */
@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun flattenFlowAndBindToCoroutineScope(
  originalFlow: RpcFlow<CompletionEventChunk>,
  coroutineScope: CoroutineScope,
): BoundFlow? {
  val itemsHotChannel: ReceiveChannel<CompletionEvent> = originalFlow.toFlow()
    .buffer(1000)
    .flatMapConcat { chunk -> chunk.events.asFlow() }  // this unrolls chunked items into individual events
    .consumeToChannelIn(coroutineScope)
  val completionMetaData = catching {
    itemsHotChannel.receive()
  }.getOrNull()
  if (completionMetaData != null) {
    (completionMetaData as? CompletionMetadata.Initialized)?.let {
      return BoundFlow(
        completionMetaData = it,
        itemsHotChannel = itemsHotChannel
      )
    }
    if (CompletionSessionEntity.logger.isDebugEnabled) {
      CompletionSessionEntity.logger.debug("WrappedCompletionFlow: flow produced no ${CompletionMetadata.Initialized.Companion} item")
    }
    itemsHotChannel.cancel(CancellationException("First message of this channel was not CompletionMetadata.Initialized"))
    return null
  } else {
    if (CompletionSessionEntity.logger.isDebugEnabled) {
      CompletionSessionEntity.logger.debug("WrappedCompletionFlow: flow was empty")
    }
    return null
  }
}

internal suspend fun performGetCompletionItems(
  completionService: CompletionApi,
  completionOptionsFactory: CompletionOptionsFactory,
  cleanupTrigger: ReceiveChannel<Unit>,
): RpcFlow<CompletionEventChunk> = retry {
  completionService.getCompletionItems(
    cleanupTrigger = cleanupTrigger,
    options = completionOptionsFactory.createOptions()
  )
}

/** Makes the options of a completion request when the request is sent. */
interface CompletionOptionsFactory {
  fun createOptions(): CompletionOptions
}

/** Completes the insertion of a chosen item: what the service that gave it does beyond the inserted text. */
interface CompletionApiInserterFacade {
  suspend fun handleInsert(
    id: UID,
    fileDescriptor: FileDescriptor,
    insertionOffsets: InsertionOffsets,
    otherCaretsInsertionOffsets: List<InsertionOffsets>,
    overtype: Char,
  ): InsertionResult
}

/** The insertion that adds nothing: the frontend's text stays as it is. */
private fun nothingMoreToInsert(fileDescriptor: FileDescriptor): InsertionResult =
  InsertionResult(
    documentTimestamp = entity(DocumentEntity.UidAttr, fileDescriptor.path)?.timestamp ?: 0,
    operation = null,
    caretPositions = emptyList(),
  )

/** The completion API that one service or another gives. */
sealed interface CompletionApiDeferredFactory {
  suspend fun create(): CompletionApi
}

/** The API of a service, while its provider is there. */
class SagaCompletionApiDeferredFactory(private val service: Service<CompletionApi>) : CompletionApiDeferredFactory {
  override suspend fun create(): CompletionApi {
    if (!service.provider.exists()) throw CancellationException("the provider of ${service.api} has gone")
    return service.api
  }
}

class PlainCompletionApiDeferredFactory(private val api: CompletionApi) : CompletionApiDeferredFactory {
  override suspend fun create(): CompletionApi = api
}

/** A completion flow that the first message bound to a scope: the metadata, then the items. */
class BoundFlow(
  val completionMetaData: CompletionMetadata.Initialized,
  val itemsHotChannel: ReceiveChannel<CompletionEvent>,
)

/**
 * Where a sub-session's items come from (after the [initialized] message, as [itemsHotChannel]),
 * how the source answers a new prefix, and where the chosen item's insertion is completed.
 */
sealed class WrappedCompletionFlow : CompletionApiInserterFacade {
  abstract val initialized: CompletionMetadata.Initialized
  abstract val itemsHotChannel: ReceiveChannel<CompletionEvent>
  abstract val smart: Boolean
  val preselectFirstItem: Boolean get() = initialized.preselectFirstItem
  val allowRestartWhileNoPopupShown: Boolean get() = initialized.allowToRestart
  private val disposed = CompletableDeferred<Unit>()

  abstract suspend fun newPrefix(position: SourcePosition, prefix: String): NewPrefixResponse

  /** The items are no longer read: the source may stop sending them. */
  open suspend fun dispose() {
    itemsHotChannel.cancel()
    disposed.complete(Unit)
  }

  suspend fun awaitDisposal() = disposed.await()
}

/** The items of a local contributor, or none. */
class WrappedLocalResponse(
  val completionMetaData: CompletionMetadata.Initialized,
  val isComplete: Boolean,
  override val itemsHotChannel: ReceiveChannel<CompletionEvent>,
  val startTimeMs: Long,
) : WrappedCompletionFlow() {
  override val initialized: CompletionMetadata.Initialized get() = completionMetaData
  override val smart: Boolean get() = false

  override suspend fun newPrefix(position: SourcePosition, prefix: String): NewPrefixResponse = NewPrefixResponse.Ignore

  override suspend fun handleInsert(
    id: UID,
    fileDescriptor: FileDescriptor,
    insertionOffsets: InsertionOffsets,
    otherCaretsInsertionOffsets: List<InsertionOffsets>,
    overtype: Char,
  ): InsertionResult = nothingMoreToInsert(fileDescriptor)
}

/** The items of one completion service. */
class SingleServiceWrappedCompletionFlow private constructor(
  private val api: CompletionApi,
  private val bound: BoundFlow,
  override val smart: Boolean,
) : WrappedCompletionFlow() {
  override val initialized: CompletionMetadata.Initialized get() = bound.completionMetaData
  override val itemsHotChannel: ReceiveChannel<CompletionEvent> get() = bound.itemsHotChannel

  override suspend fun newPrefix(position: SourcePosition, prefix: String): NewPrefixResponse =
    api.newPrefix(initialized.sessionId, position, prefix)

  override suspend fun handleInsert(
    id: UID,
    fileDescriptor: FileDescriptor,
    insertionOffsets: InsertionOffsets,
    otherCaretsInsertionOffsets: List<InsertionOffsets>,
    overtype: Char,
  ): InsertionResult =
    api.handleInsert(initialized.sessionId, id, fileDescriptor, insertionOffsets, otherCaretsInsertionOffsets, overtype)
    ?: nothingMoreToInsert(fileDescriptor)

  companion object {
    /** Asks the service; a flow without its first message gives the empty wrapper. */
    suspend fun create(
      sagaCompletionApiDeferred: CompletionApiDeferredFactory,
      coroutineScope: CoroutineScope,
      completionOptionsFactory: CompletionOptionsFactory,
      cleanupTrigger: ReceiveChannel<Unit>,
    ): WrappedCompletionFlow {
      val api = sagaCompletionApiDeferred.create()
      val bound = flattenFlowAndBindToCoroutineScope(performGetCompletionItems(api, completionOptionsFactory, cleanupTrigger), coroutineScope)
                  ?: return createEmptyWrapper(completionOptionsFactory.createOptions().position)
      return SingleServiceWrappedCompletionFlow(api, bound, completionOptionsFactory.createOptions().smart)
    }
  }
}

/**
 * The items of two completion services in one stream: the first service's metadata leads; an
 * item's insertion goes to the service that gave it; a restart asked by either restarts.
 */
class DuoServiceWrappedCompletionFlow private constructor(
  private val flows: List<WrappedCompletionFlow>,
  override val itemsHotChannel: ReceiveChannel<CompletionEvent>,
  private val origins: Map<UID, WrappedCompletionFlow>,
) : WrappedCompletionFlow() {
  override val initialized: CompletionMetadata.Initialized get() = flows.first().initialized
  override val smart: Boolean get() = flows.any { it.smart }

  override suspend fun newPrefix(position: SourcePosition, prefix: String): NewPrefixResponse =
    if (flows.any { it.newPrefix(position, prefix) == NewPrefixResponse.Restart }) NewPrefixResponse.Restart else NewPrefixResponse.Ignore

  override suspend fun handleInsert(
    id: UID,
    fileDescriptor: FileDescriptor,
    insertionOffsets: InsertionOffsets,
    otherCaretsInsertionOffsets: List<InsertionOffsets>,
    overtype: Char,
  ): InsertionResult =
    origins[id]?.handleInsert(id, fileDescriptor, insertionOffsets, otherCaretsInsertionOffsets, overtype)
    ?: nothingMoreToInsert(fileDescriptor)

  override suspend fun dispose() {
    flows.forEach { it.dispose() }
    super.dispose()
  }

  companion object {
    suspend fun create(
      sagaCompletionApiDeferredFactories: List<CompletionApiDeferredFactory>,
      coroutineScope: CoroutineScope,
      completionOptionsFactory: CompletionOptionsFactory,
      cleanupTrigger: ReceiveChannel<Unit>,
    ): WrappedCompletionFlow {
      val flows = sagaCompletionApiDeferredFactories.map {
        SingleServiceWrappedCompletionFlow.create(it, coroutineScope, completionOptionsFactory, cleanupTrigger)
      }
      val origins = java.util.concurrent.ConcurrentHashMap<UID, WrappedCompletionFlow>()
      // the first service's batches end the merged batches; the other's are dropped
      val merged = flows.mapIndexed { i, flow ->
        flow.itemsHotChannel.consumeAsFlow()
          .filter { i == 0 || it !is CompletionMetadata.BatchFinished }
          .onEach { if (it is CompletionItem) origins[it.uid] = flow }
      }.merge<CompletionEvent>().consumeToChannelIn(coroutineScope)
      return DuoServiceWrappedCompletionFlow(flows, merged, origins)
    }
  }
}

/** The block that keeps a sub-session's completion flow until the flow is disposed. */
internal fun completionFlowBlock(completionFlowWrapper: WrappedCompletionFlow): suspend CoroutineScope.() -> Unit =
  { completionFlowWrapper.awaitDisposal() }
