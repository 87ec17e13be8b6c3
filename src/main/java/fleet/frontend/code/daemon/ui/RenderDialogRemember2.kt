/*
 * Calls onRemembered on the held object and logs any Throwable instead of rethrowing it, including
 * a failed cast when the object is no RememberObserver.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RenderDialogRemember2(private val rememberObject: Any) : () -> Unit {
  override fun invoke() {
    try {
      (rememberObject as RememberObserver).onRemembered()
    }
    catch (e: Throwable) {
      RuntimeLogger.logger
          .error(e, "Failed to call onRemembered on $rememberObject")
    }
  }
}
