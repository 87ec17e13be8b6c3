/*
 * Callback that sets the given animated flag to true; the hide action writes false to its own such
 * flag.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.MutableState

class ShowProblemsViewAction(private val animatedState: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    // Updates the animated state flag
    fun problemsViewCloseRequest(close: Boolean) {
      animatedState.value = close
    }

    problemsViewCloseRequest(true)
  }
}
