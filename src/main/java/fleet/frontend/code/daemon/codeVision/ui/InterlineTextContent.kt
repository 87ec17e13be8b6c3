/*
 * Draws a code vision entry's text as clickable interline text that recolours and underlines while
 * the pointer hovers over it. On a click it requests focus and asks locate for the code vision id
 * and offset. It then builds an action context marked as a mouse event that carries that id, and
 * passes the context with the offset to view.onClick.
 */
package fleet.frontend.code.daemon.codeVision.ui

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import fleet.compose.foundation.text.NoriaTextDecoration
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import fleet.frontend.code.navigation.CodeNavigationDataKeys
import noria.NoriaContext
import noria.model.CommonDataKeys
import noria.remember
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator

internal class InterlineTextContent(private val view: CodeVisionElementViewBase,
                                   private val focusRequester: FocusRequester,
                                   private val locate: () -> Pair<Pair<Long, Int>, Long>,
                                   private val actionContextCollector: ActionContextCollector) : @Composable (NoriaContext) -> Unit {
  private fun isHovered(isHovered: State<Boolean>): Boolean {
    return isHovered.value
  }

  @Composable override fun invoke(c: NoriaContext) {
    // The interaction source is remembered so the same instance survives recomposition and keeps
    // tracking hover across frames.
    val hoverInteractionSource: MutableInteractionSource = c.remember {
      MutableInteractionSource()
    }
    // The hover state comes from the same source that hoverable writes to, so entering or leaving
    // the text changes this value and the text is composed again.
    val isHovered: State<Boolean> = hoverInteractionSource.noriaCollectIsHoveredAsState(c)
    val textPresentation: String = view.textPresentation
    val spec: TextSpec = c.theme.codeVisionTextSpec()
    // Hovered text is underlined in the hover colour
    val decoration: NoriaTextDecoration? =
      if (isHovered(isHovered)) {
        NoriaTextDecoration(c.theme.get(ThemeKeys.interlineTextHovered))
      } else {
        null
      }
    // The colour follows the same hover check as the underline: interlineTextHovered while
    // hovered, otherwise interlineText.
    val color: Color = if (isHovered(isHovered)) c.theme.get(ThemeKeys.interlineTextHovered) else c.theme.get(ThemeKeys.interlineText)
    val modifier: Modifier = Modifier
      .pointerHoverIcon(PointerIcon.Hand)
      .hoverable(hoverInteractionSource)
      .onClick {
        focusRequester.requestFocus()
        // locate is called at click time rather than during composition; its first half, a Pair of
        // Long and Int, becomes the code vision id, and its Long second half becomes the offset.
        val (codeVisionId, offset) = locate()
        // The collected context is tagged with Initiator.MouseEvent and the code vision id before
        // it reaches the view.
        val withCodeVisionId = actionContextCollector.collectActionContext(false)
          .put(CommonDataKeys.initiator, Initiator.MouseEvent)
          .put(CodeNavigationDataKeys.codeVisionIdKey, codeVisionId)
        view.onClick(withCodeVisionId, offset)
      }
    c.UiText(
             textPresentation,
             color,
             spec = spec,
             decoration = decoration,
             modifier = modifier)
  }
}
