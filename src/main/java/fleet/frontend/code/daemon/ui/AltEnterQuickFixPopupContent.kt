/*
 * Renders the quick-fix popup through renderQuickFixPopup. It passes the entity, the width and
 * cursor-fix cells, and the entity's modal value read at composition time. The preview popup uses
 * it as its extra overlay.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.ui.unit.Dp
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class AltEnterQuickFixPopupContent(
    private val altEnterState: AltEnterEntity,
    private val widthState: StateCell<Dp>,
    private val cursorFix: StateCell<DaemonFix?>,
) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(popupCtx: NoriaContext) {
        RTenterScope(popupCtx, 103)
        popupCtx.renderQuickFixPopup(
            altEnterState,
            widthState,
            cursorFix,
            altEnterState.modal
        )
        RTexitScope(popupCtx)
    }
}
