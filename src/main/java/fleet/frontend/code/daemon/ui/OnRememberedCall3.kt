/*
 * Wraps an observer as a no-argument callback that calls its onRemembered hook.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class OnRememberedCall3(
  private val observer: Any,
) : () -> Unit {
  override fun invoke() {
    // A failed RememberObserver cast is also caught here and logged, never rethrown.
    try {
      (observer as RememberObserver).onRemembered()
    }
    catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $observer")
    }
  }
}
