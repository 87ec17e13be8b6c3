/*
 * Returns an input handler that halts every keymap chord once altEnterState.fixConfirmed is set,
 * unless the chord carries the Cancel trigger; all other events keep propagating.
 */
package fleet.frontend.code.daemon.ui

import noria.model.CommonTrigger
import noria.model.Propagate
import noria.ui.events.HandlerScope
import noria.ui.events.InputEvent

internal fun neutralizeDaemonAltEnterFix(altEnterState: AltEnterEntity): HandlerScope.(InputEvent) -> Propagate {
  return { event ->
    if (event is InputEvent.KeymapChord) {
      if (altEnterState.fixConfirmed && CommonTrigger.Cancel !in event.triggers) { // do not interfere with cancellation
        Propagate.STOP
      }
      else Propagate.CONTINUE
    }
    else Propagate.CONTINUE
  }
}
