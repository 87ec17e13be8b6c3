/*
 * Draws a progress spinner within a box scope, taking the Noria context from the composition local
 * instead of a receiver.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import noria.NoriaContext

@Composable internal fun BoxScope.AnalyzingSpinner() {
  (LocalNoriaContext.current).ProgressSpinner()
}
