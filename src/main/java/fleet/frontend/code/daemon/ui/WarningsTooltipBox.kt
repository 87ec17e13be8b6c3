/*
 * Shows the warnings icon with a tooltip that lists each daemon error of the status on its own
 * line.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.compose.theme.components.withTooltip
import noria.NoriaContext

@Composable internal fun NoriaContext.WarningsTooltipBox(efs: EditorFileStatus.WarnAbout) {
  withTooltip(text = efs.daemonErrors.joinToString("\n")) {
    WarningsTooltipIcon()
  }
}
