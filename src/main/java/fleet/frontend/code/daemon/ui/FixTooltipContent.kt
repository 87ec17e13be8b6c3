package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.maybeWithTooltip
import noria.NoriaContext

internal class FixTooltipContent(private val fix: DaemonFix, private val colors: ItemCellColors) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
    val text = fix.quickFix.name
    context.maybeWithTooltip(tooltip = stripHtml(text), maxWidth = fixItemTooltipMaxWidth, content = { FixTextContent(text, colors).invoke(this) })
  }
}
