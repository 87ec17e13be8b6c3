/*
 * Draws the quick-fix popup's footer: a full-width, 28 dp strip on the theme's popup-footer
 * background. The hint text is chosen here and handed to AltEnterFooterContent, which only renders
 * it inside the box.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import noria.NoriaContext
import noria.model.CommonTrigger
import noria.ui.components.triggerToShortcut

internal object AltEnterFooterBuilder : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(context: NoriaContext) {
        val toggleBinding = context.triggerToShortcut(CommonTrigger.ToggleQuickFixesPreview)
        // When the toggle trigger has a bound shortcut, the label names it as "Preview fix "
        // followed by the shortcut. A null binding falls back to the click hint.
        val text = toggleBinding?.let { "Preview fix $it" } ?: "Click to toggle fix preview"

        context.Box(
            Modifier
                .nonFocusable()
                .fillMaxWidth()
                .background(context.theme[ThemeKeys.popupFooterBackground])
                .padding(horizontal = 14.dp)
                .height(28.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            AltEnterFooterContent(text).invoke(this)
        }
    }
}
