package fleet.frontend.code.daemon.ui

import fleet.compose.theme.components.ThemedAnnotatedStringBuilder
import fleet.compose.theme.keys.ThemeKeys

import noria.NoriaContext
import noria.model.CommonTrigger
import noria.ui.components.triggerToShortcut

private fun FixTooltipContent(fixName: String, tooltip: NoriaContext): (ThemedAnnotatedStringBuilder) -> Unit = { tooltipAnnotatedString ->
  tooltipAnnotatedString.text(value = fixName, color = tooltipAnnotatedString.theme[ThemeKeys.tooltipTextPrimary])

  tooltip.triggerToShortcut(CommonTrigger.ApplyPrimaryQuickFix)?.let { shortcut ->
    tooltipAnnotatedString.text(value = "\u2000${shortcut}", color = tooltipAnnotatedString.theme[ThemeKeys.textTertiary]) }
}
