/*
 * Adapts a no-argument click callback into a HandlerScope event handler that ignores its scope.
 */
package fleet.frontend.code.daemon.ui

import noria.ui.events.HandlerScope

internal class ProblemTypeTagClick(private val onClick: Function0<Unit>) : Function1<HandlerScope, Unit> {
  override fun invoke(it: HandlerScope) {
    onClick()
  }
}
