/*
 * Fills the loading row with three children in order: a progress spinner, a 6 dp spacer and the
 * "Loading fixes…" label drawn in the given color at half alpha. The Noria context is read from
 * LocalNoriaContext because a RowScope lambda gets no context parameter. Each child sits in its
 * own numbered RTenterScope/RTexitScope pair.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.graphics.applyAlpha
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class LoadingFixesRowContent(private val textColor: Color) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(scope: RowScope) {
    val context = LocalNoriaContext.current
    RTenterScope(context, 511)
    context.ProgressSpinner()
    RTexitScope(context)
    RTenterScope(context, 512)
    context.Spacer(Modifier.width(6.dp))
    RTexitScope(context)
    RTenterScope(context, 513)
    context.UiText("Loading fixes…", textColor.applyAlpha(0.5F))
    RTexitScope(context)
  }
}
