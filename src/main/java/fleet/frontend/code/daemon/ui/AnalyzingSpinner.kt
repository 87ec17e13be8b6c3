package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.BoxScope
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import noria.NoriaContext

internal fun BoxScope.AnalyzingSpinner() {
  (this as NoriaContext).ProgressSpinner()
}
