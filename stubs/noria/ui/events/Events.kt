/* Stand-in for the host UI framework's event handlers (noria.ui.events). */
package noria.ui.events

import noria.model.ActionContext
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.composed
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.windowManagement.api.ModifiersState
import noria.windowManagement.extensions.Keys
/** Where a click handler runs: the action context of the UI it was drawn in. */
class HandlerScope private constructor(private val context: () -> ActionContext, val initiator: Initiator?) {
  constructor(actionContext: ActionContext) : this({ actionContext }, null)
  constructor(collector: ActionContextCollector, initiator: Initiator) : this({ collector.actionContext ?: ActionContext(emptyMap()) }, initiator)

  val actionContext: ActionContext get() = context()

  /** Runs a UI command here. */
  fun command(command: HandlerScope.() -> Unit) = command()
}

sealed class Input {
  data class Keystroke(val key: Keys, val modifiers: ModifiersState) : Input()
}

data class Chord(val inputs: List<Input>)

/** What reaches a component's input handler: here the chords of the keymap, with the triggers bound to them. */
sealed class InputEvent {
  data class KeymapChord(val triggers: Set<noria.model.CommonTrigger>) : InputEvent()
}

/** Hands the input events that reach the component to [handler] first (the shell sends the component none). */
fun androidx.compose.ui.Modifier.inputHandler(handler: HandlerScope.(InputEvent) -> noria.model.Propagate): androidx.compose.ui.Modifier = this

/**
 * Runs [handler] on a click of the primary button (the shell's `press`) with the pointer's change, in the action context where it was drawn;
 * the click is consumed, so that a handler of what encloses the component (a list row around a button) does not run too.
 */
fun androidx.compose.ui.Modifier.onClick(handler: HandlerScope.(androidx.compose.ui.input.pointer.PointerInputChange) -> Unit): androidx.compose.ui.Modifier =
  composed {
    val context = noria.LocalNoriaContext.current.actionContext
    pointerInput(Unit) {
      awaitEachGesture {
        awaitFirstDown()
        val up = waitForUpOrCancellation()
        if (up != null) HandlerScope(context).handler(up.apply { consume() })
      }
    }
  }
