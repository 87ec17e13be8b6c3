package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class OnRememberedAction1(private val observer: Any?) : Function0<Unit> {
  override fun invoke() = notifyRemembered()

  private fun notifyRemembered() {
    try {
      (observer as RememberObserver).onRemembered()
    }
    catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $observer")
    }
  }

}
