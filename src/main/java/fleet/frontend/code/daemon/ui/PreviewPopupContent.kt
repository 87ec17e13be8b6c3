/*
 * Renders the quick-fix preview popup body in one of three ways chosen by changedFiles: null shows
 * a loading text, an empty list shows a hint message, and a non-empty list is drawn by
 * renderPreview inside a custom Layout with fixed constraints.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.density
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.Os
import noria.NoriaContext
import noria.ui.withModifier

@Composable
internal fun NoriaContext.renderPreviewPopup(
  altEnterState: AltEnterEntity,
  intentionResult: DaemonApi.QuickFixResponse,
  changedFiles: List<ChangedFile>?,
  fixesListPopupWidth: Dp,
) {
  withModifier(Modifier) {
    if (changedFiles == null) {
      UiText(
        "Loading…",
        theme[ThemeKeys.TextTertiary],
        modifier = Modifier.padding(32.dp),
      )
    }
    else if (changedFiles.isEmpty()) {
      // The first EditorHint among the response actions supplies the message, otherwise a generic
      // fallback text is shown.
      val hint = intentionResult
        .actions.filterIsInstance<DaemonApi.EditorHint>()
        .firstOrNull()
      var message = hint?.text ?: "Preview is not available"
      // With dialogs present a suffix is added, e.g. on a Mac: "Preview is not available. Press
      // ⌥Enter again to tune settings."
      if (intentionResult.dialogs.isNotEmpty()) {
        val altKey = if (Os.INSTANCE.isMac) "⌥" else "Alt+"
        message += ". Press $altKey" + "Enter again to tune settings."
      }
      UiText(message, theme[ThemeKeys.TextTertiary], modifier = Modifier.padding(32.dp))
    }
    else {
      // Minimum width equals the fixes list popup width, maximum is previewPopupMaxWidth, and
      // height is at least 20 dp.
      val popupConstraints = with(density) {
        Constraints(
          minWidth = fixesListPopupWidth.roundToPx(),
          maxWidth = previewPopupMaxWidth.roundToPx(),
          minHeight = 20.dp.roundToPx(),
        )
      }
      Layout(
        content = {
          withModifier(Modifier.width(fixesListPopupWidth.coerceAtMost(previewPopupMaxWidth))) {
            renderPreview(changedFiles, altEnterState)
          }
        },
        // the measure policy is recreated only when the popup constraints change
        measurePolicy = remember(popupConstraints) {
          // Children are measured with popupConstraints instead of the incoming constraints and
          // stacked at the origin; the layout takes the largest child width and height, or 0 with
          // no children.
          MeasurePolicy { measurables, _ ->
            val placeables = measurables.map { it.measure(popupConstraints) }
            layout(placeables.maxOfOrNull { it.width } ?: 0, placeables.maxOfOrNull { it.height } ?: 0) {
              placeables.forEach { it.place(0, 0) }
            }
          }
        },
      )
    }
  }
}
