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
