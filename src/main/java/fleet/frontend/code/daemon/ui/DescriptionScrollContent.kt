/*
 * Makes the description header scroll vertically, so text taller than the 350 dp cap set by
 * DescriptionHeaderBox can still be read.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import noria.NoriaContext

import noria.ui.components.scroll
import noria.ui.core.ScrollDirection

internal class DescriptionScrollContent(private val altEnterState: AltEnterEntity) : @Composable (BoxScope) -> Unit {
    @Composable override fun invoke(boxScope: BoxScope) {
        (boxScope as NoriaContext).scroll(ScrollDirection.VERTICAL) {
            DescriptionHeaderContent(altEnterState).invoke(this)
        }
    }
}
