/* Stand-in for the host's focus helpers (fleet.compose.foundation): a place that keeps the focus while the real target is not drawn yet. */
package fleet.compose.foundation

import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

/** Takes the focus in place of a target that is not drawn yet; [onFocus] hands it on once it comes. */
fun Modifier.placeholderFocusTarget(onFocus: () -> Unit): Modifier = onFocusChanged { if (it.isFocused) onFocus() }.focusable()
