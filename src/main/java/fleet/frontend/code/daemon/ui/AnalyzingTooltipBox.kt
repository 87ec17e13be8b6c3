/*
 * Wraps the analyzing spinner in a centered, padded box that carries an "Analyzing…" tooltip.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.modifiers.tooltip
import noria.NoriaContext

@Composable internal fun NoriaContext.AnalyzingTooltipBox() {
  Box(Modifier.padding(8.dp).tooltip("Analyzing…"), contentAlignment = Alignment.Center) {
    // AnalyzingSpinner needs a BoxScope receiver, which the Box content lambda supplies.
    AnalyzingSpinner()
  }
}
