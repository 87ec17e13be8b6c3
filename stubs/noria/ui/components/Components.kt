/* Stand-in for the host's UI components (noria.ui.components): the label of a shortcut. */
package noria.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.components.UiText
import noria.NoriaContext
import noria.ui.events.Chord
import noria.ui.events.Input

@Composable
fun NoriaContext.shortcutLabel(chord: Chord) {
  UiText(chord.inputs.joinToString(" ") { (it as Input.Keystroke).key.presentation }, Color.Gray)
}
