/*
 * Registers renderers for daemon and color inlays along with a settings block, and draws daemon
 * inlays as italic tertiary text. For a daemon inlay, the kind sets both the padding on each side
 * and the punctuation around the label. Each daemon inlay also carries a context menu whose one
 * action disables inlay hints for the current plugin scope.
 */
package fleet.frontend.code.daemon.inlayHint

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.modifiers.menu
import fleet.compose.theme.theme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.inlayRenderer
import fleet.frontend.localPluginScope
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.settings.settings
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi.InlayKind

import noria.NoriaContext

/**
 * The getter queries the frontend setting again on every read instead of caching the result.
 */
internal val areInlayHintsEnabled: Boolean
  get() = queryFrontendSettings(InlayHintSettings.showInlayHint)

internal fun ContributionScope.inlayHintsExt() {
  inlayRenderer(DaemonInlay::class) { inlay ->
    daemonInlay(inlay)
  }

  inlayRenderer(ColorInlay::class) { inlay ->
    ColorInlayView(inlay)
  }

  settings {
    inlayHintsSettingsBlock()
  }
}

@Composable
fun NoriaContext.daemonInlay(inlay: DaemonInlay) {
  val pluginScope = getCurrent(localPluginScope)
  // PARAMETER text ends with ": " and gets 4.dp only after it, TYPE text starts with ": " and gets
  // 4.dp only before it, and OTHER gets 4.dp on both sides. For example, label x as a TYPE inlay
  // renders ": x". Any other kind throws in each of the three branches.
  val start = when (inlay.kind) {
    InlayKind.PARAMETER -> 0.dp
    InlayKind.OTHER -> 4.dp
    InlayKind.TYPE -> 4.dp
    else -> error("unexpected daemon inlay type: ${inlay.kind}")
  }
  val end = when (inlay.kind) {
    InlayKind.PARAMETER -> 4.dp
    InlayKind.OTHER -> 4.dp
    InlayKind.TYPE -> 0.dp
    else -> error("unexpected daemon inlay type: ${inlay.kind}")
  }
  val text = when (inlay.kind) {
    InlayKind.PARAMETER -> "${inlay.label}: "
    InlayKind.OTHER -> inlay.label
    InlayKind.TYPE -> ": ${inlay.label}"
    else -> error("unexpected daemon inlay type: ${inlay.kind}")
  }
  UiText(text,
         color = theme[ThemeKeys.textTertiary],
         style = TextStyleKeys.codeItalic,
         modifier = Modifier
           .padding(start = start, end = end)
           .contextMenu(pluginScope)
  )
}

/**
 * Wraps the modifier in a menu holding one action built by disableInlayHintsAction for the given
 * scope; suspend inlays reuse this menu too.
 */
fun Modifier.contextMenu(pluginScope: PluginScope): Modifier {
  return menu {
    listOf(MenuItem.Action(
      title = "Disable Inlay Hints",
      action = disableInlayHintsAction(pluginScope)
    ))
  }
}
