/*
 * Shows parameter hints for code in the editor as a popup. parameterInfoPopupView wraps a
 * ParameterInfoEntity in a non-focusable editor popup placed above the caret line.
 * parameterInfoPopup lays out every signature from the entity in a scrolling column. Each row's
 * text comes from parameterInfoEntry, which colors the span for the current parameter. A separate
 * handler sends the common show-documentation trigger.
 */
package fleet.frontend.code.parameter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.Edge
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.getDefaultPopupModifier
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.surface
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme
import fleet.frontend.editor.components.editorPopupRenderer
import fleet.frontend.editor.components.toEditorPopup
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.parameterInfo.ParameterInfoResult
import fleet.util.enumSetOf
import noria.NoriaContext
import noria.impl.remember
import noria.memo
import noria.model.CommonTrigger
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.performAction
import noria.scope
import noria.ui.components.Link
import noria.ui.components.scroll
import noria.ui.components.triggerToShortcut
import noria.ui.core.ScrollDirection
import noria.ui.core.ScrollState
import noria.ui.events.HandlerScope
import noria.ui.withModifier

// Renders the signature text with the currently matched parameter range highlighted.
@Composable
internal fun NoriaContext.parameterInfoEntry(info: ParameterInfoResult) {
  withModifier(Modifier.widthIn(max = 800.dp)) {
    if (info.isApplicable && info.highlightingRange.length > 0) {
      val string = memo {
        buildThemedAnnotatedString {
            text(text = info.text,
                 style = TextStyleKeys.default,
                 contentColor = theme[ThemeKeys.textPrimary])
            // The match color is laid over the primary-colored text, so only the characters
            // between start and end change color. The protocol range is converted with toInt(),
            // and it must fall within info.text.
            style(startIndex = info.highlightingRange.start.toInt(),
                  endIndex = info.highlightingRange.end.toInt(),
                  style = TextStyleKeys.default,
                  contentColor = theme[ThemeKeys.parameterInfoMatchText])
        }
      }
      UiText(string, style = TextStyleKeys.default, paragraphStyle = NoriaParagraphStyle.multiline)
    }
    else if (info.isApplicable) {
      UiText(info.text, getTheme().get(ThemeKeys.textPrimary), style = TextStyleKeys.default, paragraphStyle = NoriaParagraphStyle.multiline)
    }
    else {
      UiText(info.text, getTheme().get(ThemeKeys.textDisabled), style = TextStyleKeys.default, paragraphStyle = NoriaParagraphStyle.multiline)
    }
  }
}

@Composable
internal fun NoriaContext.parameterInfoPopup(state: ParameterInfoEntity, scrollState: MutableState<ScrollState> = remember { mutableStateOf(ScrollState.empty()) }) {
  if (state.infos.isEmpty()) return
  Column(modifier = getDefaultPopupModifier().heightIn(max = 500.dp).width(IntrinsicSize.Max)) {
    val highlightedInfo = state.infos.firstOrNull { it.isHighlighted }
    val expandable = state.infos.size > 1 && highlightedInfo != null

    parameterInfoToggleView(if (expandable) (if (state.showAll) "Hide" else "Show all") else null)

    // The rows follow the order of state.infos, and each row is one signature; collapsed, only the
    // highlighted signature is listed.
    val infos = if (state.showAll || !expandable) state.infos else listOf(highlightedInfo!!)

    scroll(ScrollDirection.VERTICAL, scrollState = scrollState) {
            Column(modifier = Modifier.padding(bottom = 4.dp)) {
                for (parameterResultInfo in infos) {
                    // scope keys each row's subtree by its result object, so a row keeps its own
                    // state when the list changes.
                    scope(parameterResultInfo) {
                        // The highlighted signature is only marked when all signatures are listed.
                        val entryBackground =
                            when {
                                parameterResultInfo.isHighlighted && state.showAll -> theme[ThemeKeys.listItemBackgroundSelected]
                                else -> theme[ThemeKeys.popupBackground]
                            }
                        // The order of these modifiers sets the look. The outer surface paints the
                        // popup background and draws a 1dp separator on the top edge only. The
                        // padding then insets an inner rounded surface that carries
                        // entryBackground, so a selected row shows as a rounded block set in from
                        // the separators. The last padding spaces the text inside that block.
                        withModifier(Modifier
                                         .background(theme[ThemeKeys.popupBackground])
                                         .surface(
                                             backgroundColor = theme[ThemeKeys.popupBackground],
                                             borderWidth = 1.dp,
                                             borderColor = theme[ThemeKeys.separatorDefault],
                                             shape = RectangleShape,
                                             edges = enumSetOf(Edge.Top)
                                         )
                                         .padding(start = 6.dp, end = 6.dp, top = 3.dp, bottom = 2.dp)
                                         .surface(
                                             backgroundColor = entryBackground,
                                             borderWidth = Dp.Hairline,
                                             borderColor = Color.Transparent,
                                             shape = RoundedCornerShape(4.dp, 4.dp, 4.dp, 4.dp)
                                         )
                                         .padding(horizontal = 8.dp, vertical = 4.dp)
                                         .fillMaxWidth()) {
                            parameterInfoEntry(parameterResultInfo)
                        }
                    }
                }
            }
    }
  }
}

@Composable
private fun NoriaContext.parameterInfoToggleView(title: String?) {
  Row(modifier = Modifier.background(getTheme().get(ThemeKeys.popupFooterBackground)).padding(vertical = 6.dp, horizontal = 14.dp).fillMaxWidth()) {
    if (title != null) {
      val shortcut = triggerToShortcut(CommonTrigger.ShowParameterInfo)
              ?: ""
      Link(title + " " + shortcut, style = TextStyleKeys.medium, color = getTheme().get(ThemeKeys.popupFooterText)) {
        command(ShowParameterInfoCommand)
      }
      Spacer(Modifier.width(12.dp))
    }
    val keyboardShortcut = triggerToShortcut(CommonTrigger.ShowDocumentation)
            ?: ""
    Link("Documentation $keyboardShortcut", style = TextStyleKeys.medium, color = getTheme().get(ThemeKeys.popupFooterText)) {
      command(ShowDocumentationCommand)
    }
  }
}

/**
 * NonFocusable keeps keyboard focus in the editor while the popup is shown. PopupPlace.Top puts
 * the popup above the anchor.
 */
fun ContributionScope.parameterInfoPopupView() {
  editorPopupRenderer(ParameterInfoEntity) { parameterInfoEntity: ParameterInfoEntity ->
        parameterInfoEntity.toEditorPopup(
            this,
            place = PopupPlace.Top,
            focusPolicy = PopupFocusPolicy.NonFocusable,
        ) {
            // Here it is the same ParameterInfoEntity that was passed to the renderer.
            parameterInfoPopup(it)
        }
  }
}

/**
 * This uses the handler scope's actionContext, so whatever action is bound to
 * CommonTrigger.ShowDocumentation in that context is the one that runs.
 */
internal val ShowDocumentationCommand: HandlerScope.() -> Unit = {
    performAction(actionContext, CommonTrigger.ShowDocumentation)
}

/**
 * Likewise runs the action bound to CommonTrigger.ShowParameterInfo, which toggles "show all" of
 * the open popup.
 */
internal val ShowParameterInfoCommand: HandlerScope.() -> Unit = {
    performAction(actionContext, CommonTrigger.ShowParameterInfo)
}
