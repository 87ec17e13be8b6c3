/* Stand-in for the host's component modifiers (fleet.compose.theme.components.modifiers): a tooltip shown on hover, which the shell's drawing has no pointer for. */
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** The text shown when the pointer rests here: kept as the part's description. */
fun Modifier.tooltip(text: String): Modifier = semantics { contentDescription = text }
