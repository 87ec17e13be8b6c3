/* Stand-in for the host's persisted UI state (fleet.frontend.ui.db): a resizable box whose size the host would remember by id. */
package fleet.frontend.ui.db

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import noria.NoriaContext

/** [content] in a box of [size]; the stand-in keeps no size that the user resized to, so [id] names nothing stored. */
@Composable
fun NoriaContext.globalResizable(id: String, size: DpSize, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  Box(modifier.size(size)) { content() }
}
