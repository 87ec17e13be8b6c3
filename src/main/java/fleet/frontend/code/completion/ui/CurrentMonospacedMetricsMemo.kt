/*
 * Measures one monospaced editor character using the editor text style, with its font size
 * replaced by the user's font-size setting.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.ui.unit.sp
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.editorTextSpec
import fleet.compose.theme.text.paragraphCharacterMetrics
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.settings.queryFrontendSettings
import noria.NoriaContext
import noria.ui.components.editor.CharacterMetrics

// Metrics of a single editor character at the currently configured font size.
internal object CurrentMonospacedMetricsMemo : (NoriaContext) -> CharacterMetrics {
  override fun invoke(context: NoriaContext): CharacterMetrics =
    context.editorTextSpec().run {
      // The measured character is '|', laid out as a single line.
      context.paragraphCharacterMetrics(
        '|',
        copy(
          fontSpec = fontSpec.copy(
            fontSize = queryFrontendSettings(EditorRenderingSettingsKeys.fontSize).sp,
          ),
        ),
        paragraphStyle = NoriaParagraphStyle.oneLine,
      )
    }
}

/**
 * Exposes the singleton object as a plain function type, so every caller gets the same function
 * instance.
 */
internal val currentMonospacedFontMetricsProvider: (NoriaContext) -> CharacterMetrics = CurrentMonospacedMetricsMemo
