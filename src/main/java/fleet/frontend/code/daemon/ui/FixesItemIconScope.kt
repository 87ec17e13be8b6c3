/*
 * Draws the trailing slot of a quick-fix list row. It shows either a clickable settings icon that
 * hands the row's fix to changeCardAction, or a blank spacer of equal width. The choice is remade
 * on each composition from the cached response and the row's hover and cursor flags. The icon's
 * own hover state, tracked through a remembered interaction source, decides whether a tint
 * override is passed.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize

import fleet.compose.theme.components.Icon
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.icons.IconKeys
import fleet.protocol.code.daemon.DaemonApi

import noria.NoriaContext
import noria.remember
import noria.ui.components.list.ListItemOpts

/**
 * Settings icon of a fix item, shown when the cached response has dialogs and the item is hovered
 * or under the cursor; otherwise a spacer of the same width.
 */
internal class FixesItemIconScope(
    private val cachedResponse: DaemonApi.QuickFixResponse?,
    private val opts: ListItemOpts,
    private val iconSize: DpSize,
    private val changeCardAction: (DaemonFix) -> Unit,
    private val fix: DaemonFix,
) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(noriaContext: NoriaContext) {
    with(noriaContext) {
      // A null response, null dialogs or an empty dialog list all fail the `== true` check and
      // fall to the spacer, as does a row that is neither hovered nor under the cursor.
      if (cachedResponse?.dialogs?.isNotEmpty() == true && (opts.isHovered || opts.isCursor)) {
        val icon = IconKeys.Settings
        val changed = Modifier
        val tint = theme.get(ThemeKeys.textTertiary)
        // Remembering the source keeps the same hover tracking across recompositions, so the
        // collected hover state is not reset on each redraw.
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.noriaCollectIsHoveredAsState()
        val modifierToUse = changed
            .pointerHoverIcon(PointerIcon.Hand)
            .hoverable(interactionSource = interactionSource)
            .onClick(onClick = { changeCardAction(fix) })
            .then(changed)
        // While the pointer is off the icon, the tertiary colour is passed under the "icon" key;
        // once it is hovered, null is passed and no override is given.
        val iconTint = if (!isHovered) mapOf("icon" to tint) else null
        Icon(icon, iconSize, modifierToUse, iconTint)
      }
      else {
        // Matching the icon width keeps the row's trailing layout from shifting when the icon
        // appears or disappears.
        Spacer(Modifier.width(iconSize.width))
      }
    }
  }
}
