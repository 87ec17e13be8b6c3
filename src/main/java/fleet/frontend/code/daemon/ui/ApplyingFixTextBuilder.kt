/*
 * Shows a progress spinner, an 8 dp gap and the text "Applying quick-fix…" in one row, centred in
 * all the space it is given; it reads no state, so its output never changes.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import noria.NoriaContext

internal class ApplyingFixTextBuilder: @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(cx: NoriaContext) {
    with(cx) {
      Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        Row {
          ProgressSpinner()
          Spacer(Modifier.width(8.dp))
          UiText("Applying quick-fix\u2026")
        }
      }
    }
  }
}
