package fleet.frontend.code.daemon.ui

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.maybeWithTooltip
import noria.NoriaContext

internal class FixTooltipContent(private val fix: DaemonFix, private val colors: ItemCellColors) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    val text = fix.quickFix.name
    context.maybeWithTooltip(tooltip = stripHtml(text), maxWidth = fixItemTooltipMaxWidth, content = FixTextContent(text, colors))
  }
}
