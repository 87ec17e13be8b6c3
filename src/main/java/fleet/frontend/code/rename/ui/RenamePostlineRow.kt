/*
 * Renders the status row of a rename session: a label with the old name, the usage count and a
 * clickable settings icon. The class is itself a composable function over RowScope, so it can be
 * passed wherever row content is expected. A remembered interaction source feeds the hover state
 * that picks the icon's tint. A remembered action-context collector is attached to the icon and
 * also given to the OpenRenameSettings click handler.
 */
package fleet.frontend.code.rename.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.code.rename.RenameInfoPostline
import fleet.frontend.icons.IconKeys
import noria.remember
import noria.ui.core.actionContextCollector
import noria.ui.core.ActionContextCollector

internal class RenamePostlineRow(
  private val postline: RenameInfoPostline,
  private val oldName: String,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(row: RowScope) {
    with(row) {
      // For example, with autoRenameOnTypingMode true and oldName foo, the label reads Auto
      // renaming 'foo'.
      val processName =
        if (postline.renameSessionEntity.autoRenameOnTypingMode) "Auto renaming" else "Renaming"
      UiText("$processName '$oldName'", theme[ThemeKeys.renamePostlineDescriptionText], TextStyleKeys.small)
      Spacer(Modifier.width(4.dp))
      val usagesCount = postline.usagesCount
      // The count is printed as is, and the noun goes through maybePluralize with that same count.
      UiText("$usagesCount ${maybePluralize("usage", usagesCount)}", theme[ThemeKeys.renamePostlineUsagesText], TextStyleKeys.small)
      Spacer(Modifier.width(4.dp))
      // Remembered so the same source survives recomposition; it is passed to clickable and also
      // read for hover state.
      val interactionSource = remember { MutableInteractionSource() }
      val isHovered by interactionSource.noriaCollectIsHoveredAsState(this)
      val pluginScope = LocalPluginScope.current
      // One collector instance is both attached to the icon's modifier and passed to the click
      // handler. Remember keeps it the same object across recompositions.
      val actionContextCollector = remember { ActionContextCollector() }
      Icon(
        IconKeys.settings,
        size = DpSize(14.dp, 14.dp),
        modifier = Modifier
          .actionContextCollector(actionContextCollector)
          .pointerHoverIcon(PointerIcon.Hand)
          .clickable(
            interactionSource = interactionSource,
            onClick = OpenRenameSettings(actionContextCollector, pluginScope),
          ),
        // the icon is tinted with the border color only while not hovered
        preferences = if (isHovered.not()) {
          mapOf(
            "icon" to theme[ThemeKeys.renamePostlineBorder],
          )
        }
        else null
      )
    }
  }
}
