/* Stand-in for the host's UI core (noria.ui.core). */
package noria.ui.core

import androidx.compose.runtime.Composable
import noria.NoriaContext

/** Composes [content] as a part that recomposes on its own. */
@Composable
fun NoriaContext.boundary(content: @Composable NoriaContext.() -> Unit) {
  content()
}
