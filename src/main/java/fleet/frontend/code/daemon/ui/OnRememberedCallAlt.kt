/*
 * Wraps an object in a callback that calls onRemembered, logging every failure, including a failed
 * RememberObserver cast, instead of rethrowing it.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

val OnRememberedCallAlt: (Any) -> () -> Unit = { it ->
  {
    try {
      (it as RememberObserver).onRemembered()
    }
    catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $it")
    }
  }
}
