package fleet.frontend.code.inlineCompletion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.frontend.settings.SettingUiBuilder
import fleet.frontend.settings.SettingsGroups
import fleet.kernel.plugins.PluginScope

// UI of the "syntax highlighting in AI code completion" setting: a padded row holding the toggle.
private fun syntaxHighlightingSettingUi(pluginScope: PluginScope): SettingUiBuilder.() -> Unit = {
    presentableName = "Enable syntax highlighting in AI code completion"
    group = SettingsGroups.editorCode
    renderer { location, matcher, _ ->
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Switch(
                location = location,
                pluginScope = pluginScope,
                matcher = matcher,
                getValue = { it.syntaxHighlighting },
                setValue = { setting, value -> setting.copy(syntaxHighlighting = value) },
            )
        }
    }
}
