/* Stand-in for the host's Compose additions (fleet.compose.foundation): modifiers of the host's components. */
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties

/** The component never takes the keyboard focus. */
fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }
