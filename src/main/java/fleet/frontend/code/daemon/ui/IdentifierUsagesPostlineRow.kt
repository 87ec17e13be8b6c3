/*
 * Registers how an IdentifierUsagesPostline is drawn, as a row with a usage count and two small
 * arrow buttons for the previous and next usage. identifierUsagesPostlineExt connects the postline
 * renderer to identifierUsagesPostlineContent, and place() draws that row inside the NoriaContext.
 * The buttons hold no navigation logic of their own; each performs a CommonTrigger through the
 * context's actionContext. A null postline draws nothing at all.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.components.SmallGhostButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.withTooltip
import fleet.frontend.postlineRenderer
import fleet.frontend.code.daemon.IdentifierUsagesPostline
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.ContributionScope
import fleet.util.text.pluralizeIf
import noria.model.CommonTrigger
import noria.NoriaContext
import noria.model.performAction
import noria.ui.withModifier

/**
 * Each postline of this class is drawn by building a fresh row for it and placing it right away.
 */
fun ContributionScope.identifierUsagesPostlineExt() {
  postlineRenderer(IdentifierUsagesPostline::class) { postline ->
    identifierUsagesPostlineContent(postline).place()
  }
}

/** The row of the usages postline: how many usages, and buttons to the previous and the next one. */
internal fun identifierUsagesPostlineContent(postline: IdentifierUsagesPostline?): IdentifierUsagesPostlineRow = IdentifierUsagesPostlineRow(postline)

internal class IdentifierUsagesPostlineRow(private val postline: IdentifierUsagesPostline?) {
  /** Draws the row where the context places it. */
  context(context: NoriaContext)
  @Composable
  fun place(): Unit = with(context) {
    // With no postline the row takes no space, because not even the outer Row is emitted.
    if (postline != null) {
      Row(
        modifier = Modifier.nonFocusable(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The word is pluralized only when the count is not 1, so 1 reads as singular and 0 or 2
        // read as plural.
        UiText("${postline.count} ${"usage".pluralizeIf(postline.count != 1)}")
        Row {
          Spacer(Modifier.width(4.dp))
          Box(contentAlignment = Alignment.Center) {
            // While the pointer is over the button, the default pointer icon is shown.
            withModifier(Modifier.pointerHoverIcon(PointerIcon.Default)) {
              // The tooltip is tied to the same trigger that the click performs.
              withTooltip("Previous Usage", CommonTrigger.PrevUsage) {
                SmallGhostButton(icon = IconKeys.arrowUp) {
                  // The click performs the PrevUsage trigger, so the move to the previous usage
                  // happens in that action's handler and not here.
                  actionContext.performAction(CommonTrigger.PrevUsage)
                }
              }
            }
          }
          // A 4dp gap separates the two buttons, and the same gap sits before the first one.
          Spacer(Modifier.width(4.dp))
          Box(contentAlignment = Alignment.Center) {
            withModifier(Modifier.pointerHoverIcon(PointerIcon.Default)) {
              withTooltip("Next Usage", CommonTrigger.NextUsage) {
                SmallGhostButton(icon = IconKeys.arrowDown) {
                  actionContext.performAction(CommonTrigger.NextUsage)
                }
              }
            }
          }
          // The trailing 4dp spacer keeps the last button off the row's end.
          Spacer(modifier = Modifier.width(4.dp))
        }
      }
    }
  }
}
