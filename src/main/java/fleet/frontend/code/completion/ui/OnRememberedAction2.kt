/*
 * Casts the target to RememberObserver and calls onRemembered; a failed cast or a throwing
 * callback is only logged, never propagated.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class OnRememberedAction2(private val target: Any) : () -> Unit {

  override fun invoke() {
    try {
      (target as RememberObserver).onRemembered()
    }
    catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $target")
    }
  }
}
