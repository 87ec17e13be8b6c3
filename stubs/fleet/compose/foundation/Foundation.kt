/* Stand-in for the host's Compose additions (fleet.compose.foundation): modifiers of the host's components. */
package fleet.compose.foundation

import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged

/** The component never takes the keyboard focus. */
fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }

/** Takes the focus in place of a target that is not drawn yet; [onFocus] hands it on once it comes. */
fun Modifier.placeholderFocusTarget(onFocus: () -> Unit): Modifier = onFocusChanged { if (it.isFocused) onFocus() }.focusable()
