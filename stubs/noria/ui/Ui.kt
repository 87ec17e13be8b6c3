/* Stand-in for the host's UI framework (noria.ui): layout helpers. */
package noria.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.LocalNoriaContext
import noria.NoriaContext

/** Composes [body] with [modifier] applied around it. */
@Composable
fun withModifier(modifier: Modifier, body: @Composable NoriaContext.() -> Unit) {
  Box(modifier) { LocalNoriaContext.current.body() }
}
