/*
 * Declares a locally stored boolean setting that switches highlighting of inline completions on or
 * off, with two ways to flip it. A settings-page checkbox with an assistant icon flips the value
 * in whatever location the settings page passes in. A separate action flips the local value. Its
 * menu name changes with the current state.
 */
package fleet.frontend.code.inlineCompletion

import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.changeInLocation
import fleet.common.settings.changeLocal
import fleet.common.settings.querySettingsInLocation
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.checkbox.Checkbox
import fleet.frontend.actions.actions
import fleet.frontend.icons.IconKeys
import fleet.frontend.settings.presentableName
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.settings.settings
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.plugins.misc.frontend.settings.renderName
import fleet.util.enumSetOf
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import noria.model.Action
import noria.model.ActionId
import noria.model.buildAction

/**
 * Defaults to true and may only be stored in the LOCAL location.
 */
internal val IsHighlightingEnabled: SettingsKey<Boolean> =
  SettingsKey("completion.inline.highlighting.enabled", true, Boolean.serializer(), false,
              locations = enumSetOf(SettingsLocation.LOCAL))

val ToggleInlineCompletionHihglightingActionId = ActionId("ai/toggle-ai-completion-highlighting")

fun ContributionScope.registerInlineCompletionHighlightingSettings(pluginScope: PluginScope) {
  settings {
    setting(IsHighlightingEnabled) { location, matcher ->
      Row {
        Checkbox(
          value = querySettingsInLocation(location, IsHighlightingEnabled),
          onValueChange = { _ ->
            // The stored value is re-read when the toggle runs and its negation is written to the same location
            pluginScope.saga {
              val oldValue = querySettingsInLocation(location, IsHighlightingEnabled)
              // The read finishes in the outer saga before the negated value is written in a
              // separate inner saga.
              pluginScope.saga {
                changeInLocation(IsHighlightingEnabled, location, !oldValue)
              }
            }
          },
          verticalAlignment = Alignment.Top
        ) {
          // Throws if the key has no presentable name.
          renderName(IsHighlightingEnabled.presentableName!!, matcher)
        }

        Icon(IconKeys.Ai.assistant)
      }
    }
  }
}

fun ContributionScope.registerInlineCompletionHighlightingActions() {
  actions(createToggleHighlightingAction())
}

private fun createToggleHighlightingAction(): Action =
  buildAction(
    actionId = ToggleInlineCompletionHihglightingActionId,
    name = "Toggle Completion Syntax Highlighting"
  ) {
    // The label is recomputed from the current value, so true shows "Disable Syntax Highlighting"
    // and false shows "Enable Syntax Highlighting".
    dynamic {
      val isEnabled = queryFrontendSettings(IsHighlightingEnabled)
      name = if (isEnabled) "Disable Syntax Highlighting" else "Enable Syntax Highlighting"
      callback {
        launch {
          // The value is read again at click time rather than taken from isEnabled, and its
          // negation is written to local settings.
          changeLocal(IsHighlightingEnabled, !queryFrontendSettings(IsHighlightingEnabled))
        }
      }
    }
  }
