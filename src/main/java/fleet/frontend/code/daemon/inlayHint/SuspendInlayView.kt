/*
 * Registers the renderer for suspend inlays, which ignores the inlay's data and shows the editor
 * suspend icon centered within the full line height.
 */
package fleet.frontend.code.daemon.inlayHint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.Modifier

import fleet.compose.theme.components.Icon
import fleet.frontend.icons.IconKeys
import fleet.frontend.inlayRenderer
import fleet.frontend.localPluginScope
import fleet.kernel.plugins.ContributionScope

internal fun ContributionScope.suspendInlayExt() {
  // The plugin scope is read at render time, so the icon offers the same Disable Inlay Hints
  // action as daemon inlays.
  inlayRenderer(SuspendInlay::class) { _ ->
    Column(Modifier
             .fillMaxHeight()
             .contextMenu(getCurrent(localPluginScope)),
           verticalArrangement = Arrangement.Center) {
      Icon(IconKeys.Editor.suspend)
    }
  }
}
