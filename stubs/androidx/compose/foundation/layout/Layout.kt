/* Stand-in for what the host's own Compose build adds to androidx.compose.foundation.layout: layouts called on a NoriaContext. */
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext

@Composable
fun NoriaContext.Spacer(modifier: Modifier) = androidx.compose.foundation.layout.Spacer(modifier)
