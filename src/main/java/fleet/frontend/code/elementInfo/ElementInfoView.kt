/*
 * Renders a popup showing the type presentation of the current expression, inside a progress
 * indicator that runs until the entity is marked complete. When there is more than one expression,
 * it adds a position counter and a hint to press the show-expression-type shortcut again to step
 * through them.
 */
package fleet.frontend.code.elementInfo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.defaultPopupModifier
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressIndicatorBox
import fleet.compose.theme.components.progressIndicators.ProgressState
import fleet.compose.theme.components.progressIndicators.setState
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.model.CommonTrigger
import noria.ui.components.triggerToShortcut

@Composable
fun NoriaContext.expressionTypePopup(entity: ExpressionTypePopupEntity) {
  // Nothing is drawn when there are no infos, or when the cursor below is null.
  if (entity.infos.isEmpty()) return

  val cursor = entity.cursor ?: return

  ProgressIndicatorBox(delayed = false) { progressIndicator ->
    progressIndicator.setState(if (entity.complete) ProgressState.FINISHED else ProgressState.RUNNING)
    Column(defaultPopupModifier.padding(8.dp)
             .widthIn(max = 680.dp).width(IntrinsicSize.Max)
    ) {
      Row {
        UiText(
          text = cursor.presentation,
          paragraphStyle = NoriaParagraphStyle.multiline,
          modifier = Modifier.weight(1f)
        )
        if (entity.infos.size > 1) {
          UiText(
            text = "${entity.cursorIndex + 1}/${entity.infos.size}",
            color = theme[ThemeKeys.textTertiary],
            modifier = Modifier.padding(start = 20.dp)
          )
        }
      }

      if (entity.infos.size > 1) {
        val shortcut = triggerToShortcut(CommonTrigger.ShowExpressionType)
        // The hint is skipped when no shortcut is bound to the trigger.
        if (shortcut != null) {
          Spacer(Modifier.height(4.dp))
          UiText(
            text = "Press $shortcut again to traverse expressions",
            color = theme[ThemeKeys.textTertiary],
            style = TextStyleKeys.small)
        }
      }
    }
  }
}
