package fleet.frontend.code.daemon.ui

import fleet.compose.theme.components.withTooltip
import noria.NoriaContext

internal fun NoriaContext.WarningsTooltipBox(efs: EditorFileStatus.WarnAbout) {
  withTooltip(text = efs.daemonErrors.joinToString("\n")) {
    WarningsTooltipIcon()
  }
}
