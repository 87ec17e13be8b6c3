/*
 * Draws a fix name inside an optional tooltip, and builds annotated tooltip text that pairs a fix
 * name with its primary quick-fix shortcut.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.maybeWithTooltip
import noria.NoriaContext
import fleet.compose.theme.components.ThemedAnnotatedStringBuilder
import fleet.compose.theme.keys.ThemeKeys
import noria.model.CommonTrigger
import noria.ui.components.triggerToShortcut

internal class FixTooltipContent(private val fix: DaemonFix, private val colors: ItemCellColors) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
    val text = fix.quickFix.name
    // The tooltip receives the name after stripHtml, while the cell is drawn by FixTextContent
    // from the raw name, so HTML names still render as HTML.
    context.maybeWithTooltip(tooltip = stripHtml(text), maxWidth = fixItemTooltipMaxWidth, content = { FixTextContent(text, colors).invoke(this) })
  }
}

private fun FixTooltipContent(fixName: String, tooltip: NoriaContext): (ThemedAnnotatedStringBuilder) -> Unit = { tooltipAnnotatedString ->
  tooltipAnnotatedString.text(value = fixName, color = tooltipAnnotatedString.theme[ThemeKeys.tooltipTextPrimary])

  tooltip.triggerToShortcut(CommonTrigger.ApplyPrimaryQuickFix)?.let { shortcut ->
    tooltipAnnotatedString.text(value = "\u2000${shortcut}", color = tooltipAnnotatedString.theme[ThemeKeys.textTertiary]) }
}
