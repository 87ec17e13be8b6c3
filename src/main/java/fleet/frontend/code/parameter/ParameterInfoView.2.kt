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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.getDefaultPopupModifier
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.editorPopupRenderer
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.parameterInfo.ParameterInfoResult

import noria.NoriaContext
import noria.impl.remember
import noria.model.CommonTrigger
import noria.ui.components.Link
import noria.ui.components.scroll
import noria.ui.components.triggerToShortcut
import noria.ui.core.ScrollDirection
import noria.ui.core.ScrollState
import noria.ui.withModifier

fun ContributionScope.parameterInfoPopupView() {
  editorPopupRenderer(ParameterInfoEntity) { parameterInfoPopup(it) }
}

@Composable
private fun NoriaContext.parameterInfoPopup(state: ParameterInfoEntity, scrollState: MutableState<ScrollState> = remember { mutableStateOf(ScrollState.empty()) }) {
  if (state.infos.isEmpty()) return
  Column(modifier = getDefaultPopupModifier().heightIn(max = 500.dp).width(IntrinsicSize.Max)) {
    val highlightedInfo = state.infos.firstOrNull { it.isHighlighted }
    val expandable = state.infos.size > 1 && highlightedInfo != null

    parameterInfoToggleView(if (expandable) (if (state.showAll) "Hide" else "Show all") else null)

    val infos = if (state.showAll || !expandable) state.infos else listOf(highlightedInfo!!)

    scroll(ScrollDirection.VERTICAL, scrollState = scrollState) {
      infos.forEach {
        parameterInfoEntry(this, it)
      }
    }
  }
}

@Composable
fun parameterInfoEntry(context: NoriaContext, info: ParameterInfoResult) {
  context.withModifier(Modifier.widthIn(max = 800.dp)) {
    if (info.isApplicable && info.highlightingRange.length > 0) {
      val string = buildThemedAnnotatedString {
        append(info.text)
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
