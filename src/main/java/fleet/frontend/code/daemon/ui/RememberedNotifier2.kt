/*
 * Turns an object into a callback that casts it to RememberObserver and calls onRemembered,
 * logging any error instead of rethrowing.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberedNotifier2(private val o: Any) : () -> Unit {
  override fun invoke() {
    try {
      (o as RememberObserver).onRemembered()
    }
    catch (throwable: Throwable) {
      RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $o")
    }
  }
}
