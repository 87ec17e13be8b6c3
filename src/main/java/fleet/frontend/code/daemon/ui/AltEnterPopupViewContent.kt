package fleet.frontend.code.daemon.ui

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class AltEnterPopupViewContent(
    private val popupEntity: AltEnterPopupEntity
) : (NoriaContext) -> Unit {
    override fun invoke(cellInitCtx: NoriaContext) {
        RTenterScope(cellInitCtx, 92)
        cellInitCtx.altEnterPopup(popupEntity)
        RTexitScope(cellInitCtx)
    }
}
