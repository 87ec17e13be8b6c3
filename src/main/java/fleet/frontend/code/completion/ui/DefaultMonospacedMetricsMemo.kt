/*
 * Measures one monospaced editor character using the editor text style at the font-size setting's
 * default value.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.ui.unit.sp
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.editorTextSpec
import fleet.compose.theme.text.paragraphCharacterMetrics
import fleet.frontend.editor.EditorRenderingSettingsKeys
import noria.NoriaContext
import noria.ui.components.editor.CharacterMetrics

// Metrics of a single editor character at the default font size.
internal object DefaultMonospacedMetricsMemo : (NoriaContext) -> CharacterMetrics {
  override fun invoke(context: NoriaContext): CharacterMetrics =
    context.editorTextSpec().run {
      // The size comes from the key's default, so a changed setting never affects this result.
      context.paragraphCharacterMetrics(
        '|',
        copy(
          fontSpec = fontSpec.copy(
            fontSize = EditorRenderingSettingsKeys.fontSize.defaultValue.sp,
          ),
        ),
        paragraphStyle = NoriaParagraphStyle.oneLine,
      )
    }
}

/**
 * The same singleton object, typed as a plain function.
 */
internal val defaultMonospacedFontMetricsProvider: (NoriaContext) -> CharacterMetrics = DefaultMonospacedMetricsMemo
