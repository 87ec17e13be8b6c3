/*
 * Supplies composable content for a box that renders the progress state held in a debounced cell.
 * The render sits between scope enter and exit calls on the current Noria context.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import noria.LocalNoriaContext
import androidx.compose.foundation.layout.BoxScope
import fleet.compose.theme.components.progressIndicators.ProgressState
import fleet.compose.theme.components.progressIndicators.renderProgress
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import noria.Cell
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class WithIndeterminateDebouncedProgressIndicatorBox(
             private val debounced: Cell<ProgressState>,
) : @Composable (BoxScope) -> Unit {

    @Composable override fun invoke(box: BoxScope) {
        // The render call is wrapped in this enter and the exit below, on the same context.
        RTenterScope(LocalNoriaContext.current, 130)
        renderProgress(LocalNoriaContext.current, debounced)
        RTexitScope(LocalNoriaContext.current)
    }

}
