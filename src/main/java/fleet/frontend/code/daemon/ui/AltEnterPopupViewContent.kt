/*
 * Renders the alt-enter popup for the given entity, wrapped in a modifier that attaches the entity
 * as test data under altEnterTestPopupEntity, so tests can find the popup through its entity.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.core.testData
import noria.ui.withModifier

internal class AltEnterPopupViewContent(
    private val popupEntity: AltEnterPopupEntity
) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(cellInitCtx: NoriaContext) {
        RTenterScope(cellInitCtx, 92)
        cellInitCtx.withModifier(Modifier.testData(altEnterTestPopupEntity, popupEntity)) {
          altEnterPopup(popupEntity)
        }
        RTexitScope(cellInitCtx)
    }
}
