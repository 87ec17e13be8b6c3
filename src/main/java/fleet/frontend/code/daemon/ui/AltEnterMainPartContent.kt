/*
 * Wraps the popup's main part as a box-scoped composable. It passes the alt-enter state, progress
 * indicator and speed-search flag unchanged to renderFixDetail, which does the drawing.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.BoxScope

import fleet.compose.theme.components.progressIndicators.CompoundProgressIndicator

internal class AltEnterMainPartContent(
    private val altEnterState: AltEnterEntity,
    private val progressIndicator: CompoundProgressIndicator,
    private val enableSpeedSearch: Boolean,
) : @Composable (BoxScope) -> Unit {
    @Composable override fun invoke(boxScope: BoxScope) {
        boxScope.renderFixDetail(altEnterState, progressIndicator, enableSpeedSearch)
    }
}
