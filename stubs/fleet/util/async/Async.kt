/* Stand-in for the host's flow helpers (fleet.util.async), continued. */
package fleet.util.async

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The values in chunks: a chunk holds what arrives within [timeoutMs] of its first value; the rest goes when the flow ends. */
fun <T> Flow<T>.chunkedByTimeout(timeoutMs: Long): Flow<List<T>> = channelFlow {
  val chunk = ArrayList<T>()
  val lock = Mutex()
  var flusher: Job? = null
  collect { value ->
    lock.withLock {
      chunk.add(value)
      if (flusher == null) flusher = launch {
        delay(timeoutMs)
        lock.withLock { send(chunk.toList()); chunk.clear(); flusher = null }
      }
    }
  }
  lock.withLock {
    flusher?.cancel()
    if (chunk.isNotEmpty()) send(chunk.toList())
  }
}

/** The flow's values in a channel that a coroutine of [scope] fills; the channel closes when the flow ends or fails. */
fun <T> kotlinx.coroutines.flow.Flow<T>.consumeToChannelIn(scope: kotlinx.coroutines.CoroutineScope): kotlinx.coroutines.channels.ReceiveChannel<T> {
  val channel = kotlinx.coroutines.channels.Channel<T>(kotlinx.coroutines.channels.Channel.UNLIMITED)
  scope.launch {
    try {
      collect { channel.send(it) }
      channel.close()
    } catch (e: Throwable) {
      channel.close(e)
      if (e is kotlin.coroutines.cancellation.CancellationException) throw e
    }
  }
  return channel
}
