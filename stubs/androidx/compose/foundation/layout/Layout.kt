/* Stand-in for what the host's own Compose build adds to androidx.compose.foundation.layout: layouts called on a NoriaContext. */
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext

@Composable
fun NoriaContext.Spacer(modifier: Modifier) = androidx.compose.foundation.layout.Spacer(modifier)

@Composable
fun NoriaContext.Box(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) =
  androidx.compose.foundation.layout.Box(modifier) { content() }

@Composable
fun NoriaContext.Column(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
  androidx.compose.foundation.layout.Column(modifier) { content() }
