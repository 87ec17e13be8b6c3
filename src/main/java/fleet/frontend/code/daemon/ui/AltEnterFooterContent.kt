/*
 * Renders a ready-made footer string as text inside the footer box; the caller decides the
 * wording.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope

import fleet.compose.theme.components.Text

internal class AltEnterFooterContent(private val text: String) : @Composable (BoxScope) -> Unit {
    @Composable override fun invoke(boxScope: BoxScope) {
        boxScope.Text(text = text)
    }
}
