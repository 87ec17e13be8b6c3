/* Stand-in for what the host's own Compose build adds to androidx.compose.foundation.interaction. */
package androidx.compose.foundation.interaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Whether the pointer is over what the source is given to; [scope] is where the UI composes. */
@Composable
fun InteractionSource.noriaCollectIsHoveredAsState(scope: Any? = null): State<Boolean> = collectIsHoveredAsState()
