/* Stand-in for the host's remembered UI sizes (fleet.frontend.ui.db): a resizable box keeps the size it was given. */
package fleet.frontend.ui.db

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import noria.NoriaContext

/** A box of [defaultSize]; the size kept under [key] is the default one here, since nothing resizes it. */
@Composable
fun NoriaContext.globalResizable(key: String, defaultSize: DpSize, content: @Composable NoriaContext.() -> Unit) {
  Box(Modifier.size(defaultSize)) { content() }
}
