package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

// Notifies a freshly remembered value, logging instead of propagating any failure.
private class OnRememberedAction2(private val it: Any) : () -> Unit {
  override fun invoke() {
    try {
      (this.it as RememberObserver).onRemembered()
    }
    catch (exception: Throwable) {
      RuntimeLogger.logger.error(exception, "Failed to call onRemembered on ${this.it}")
    }
  }
}
