/*
 * Draws the horizontal popup separator stretched to full width. PopupLayoutMeasure then measures
 * it at the shared popup width.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import fleet.compose.theme.components.HorizontalPopupSeparator

import noria.NoriaContext

internal object SeparatorContent : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(context: NoriaContext) {
        context.HorizontalPopupSeparator(Modifier.fillMaxWidth())
    }
}
