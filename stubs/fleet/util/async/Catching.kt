/* Stand-in for the host's coroutine helpers (fleet.util.async). */
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

/** Runs [body], turning a failure into a failed Result; cancellation is passed on. */
inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    Result.failure(e)
  }
