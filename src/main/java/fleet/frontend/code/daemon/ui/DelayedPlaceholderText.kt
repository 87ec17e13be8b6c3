package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.components.UiText
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

// Invisible text that keeps the line height while the fixes are not shown yet
internal object DelayedPlaceholderText : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
    RTenterScope(context, 510)
    context.UiText("N", Color.Transparent)
    RTexitScope(context)
  }
}
