package fleet.frontend.code.completion

import fleet.api.SourcePosition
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
