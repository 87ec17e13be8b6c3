/* Stand-in for the host's input events (noria.ui.events): keystrokes and chords. */
package noria.ui.events

import noria.windowManagement.api.ModifiersState
import noria.windowManagement.extensions.Keys

sealed class Input {
  data class Keystroke(val key: Keys, val modifiers: ModifiersState) : Input()
}

data class Chord(val inputs: List<Input>)
