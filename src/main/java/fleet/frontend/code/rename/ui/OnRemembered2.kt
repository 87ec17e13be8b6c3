/*
 * Runs onRemembered on a target cast to RememberObserver as a plain function, logging instead of
 * rethrowing any failure, including a failed cast.
 */
package fleet.frontend.code.rename.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class OnRemembered2(private val target: Any) : () -> Unit {
  override fun invoke() {
    try {
      (target as RememberObserver).onRemembered()
    }
    catch (throwable: Throwable) {
      RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $target")
    }
  }
}
