/*
 * Stand-in for the host kernel's dispatchers: the plugins' work and the kernel's transactions run
 * on dispatchers that keep count of the work in flight (tasks queued or running, and the delays and
 * timeouts not yet over), so that the host knows when the work that its commands started has settled.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.DbHolder
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/** The work in flight on the kernel's dispatchers. */
object Work {
  private val lock = Object()
  private var running = 0
  /** When each delay or timeout that is not over ends, in [System.nanoTime]. */
  private val delays = HashMap<Any, Long>()

  internal fun started() = synchronized(lock) { running++ }

  internal fun delayed(delay: Any, endsAt: Long) = synchronized(lock) { delays[delay] = endsAt }

  internal fun ended(delay: Any? = null) = synchronized(lock) {
    if (delay == null) running-- else delays.remove(delay)
    lock.notifyAll()
  }

  /**
   * Waits until no task is queued or running and no delay ends within [timeoutMillis] (one that
   * ends later is beyond the wait); false when the time ran out first.
   */
  fun awaitSettled(timeoutMillis: Long): Boolean = synchronized(lock) {
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
    while (running > 0 || delays.values.any { it - deadline <= 0 }) {
      val left = deadline - System.nanoTime()
      if (left <= 0) return false
      TimeUnit.NANOSECONDS.timedWait(lock, left)
    }
    true
  }
}

private val timer = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "kernel timer").apply { isDaemon = true } }.apply { removeOnCancelPolicy = true }

/**
 * Runs its tasks on [dispatcher], counting them, and its delays on the kernel's timer, counting them too, in [Work].
 * A task that a transaction dispatched (a coroutine that it woke) starts once that transaction has committed.
 */
@OptIn(InternalCoroutinesApi::class)
class WorkDispatcher(private val dispatcher: CoroutineDispatcher) : CoroutineDispatcher(), Delay {
  override fun dispatch(context: CoroutineContext, block: Runnable) {
    Work.started()
    try {
      dispatcher.dispatch(context) { try { synchronized(DbHolder) {}; block.run() } finally { Work.ended() } }
    } catch (e: Throwable) {
      Work.ended()
      throw e
    }
  }

  override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
    // the resumed coroutine is dispatched here (a task in flight) before the delay ends
    val cancel = schedule(timeMillis) { continuation.resumeWith(Result.success(Unit)) }
    continuation.invokeOnCancellation { cancel() }
  }

  /** A timeout (of `withTimeout`, `debounce`, a `select`'s `onTimeout`) is a delay too. */
  override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
    schedule(timeMillis) { block.run() }.let { cancel -> DisposableHandle { cancel() } }

  /** Runs [action] on the kernel's timer after [timeMillis], a delay in flight until then; gives what cancels it. */
  private fun schedule(timeMillis: Long, action: () -> Unit): () -> Unit {
    val delay = Any()
    Work.delayed(delay, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeMillis))
    val run = timer.schedule({ try { action() } finally { Work.ended(delay) } }, timeMillis, TimeUnit.MILLISECONDS)
    return { run.cancel(false); Work.ended(delay) }
  }
}

/** The dispatcher of the plugins' work. */
val pluginDispatcher: CoroutineDispatcher = WorkDispatcher(Dispatchers.Default)
