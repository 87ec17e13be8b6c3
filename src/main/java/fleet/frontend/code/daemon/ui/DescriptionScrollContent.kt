package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.BoxScope

import noria.ui.components.scroll
import noria.ui.core.ScrollDirection

internal class DescriptionScrollContent(private val altEnterState: AltEnterEntity) : (BoxScope) -> Unit {
    override fun invoke(boxScope: BoxScope) {
        boxScope.scroll(ScrollDirection.VERTICAL) {
            DescriptionHeaderContent(altEnterState).invoke(this)
        }
    }
}
