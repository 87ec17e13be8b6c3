/*
 * Measures a single space character in the theme's code text style with a one-line paragraph style
 * and returns its metrics, reading the theme from the context on each call.
 */
package fleet.frontend.code.inlineCompletion

import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.paragraphCharacterMetrics

import noria.NoriaContext
import noria.ui.components.editor.CharacterMetrics

internal object CaretCharacterMetrics : (NoriaContext) -> CharacterMetrics {
  override fun invoke(context: NoriaContext): CharacterMetrics {
    val theme = context.getTheme()
    return context.paragraphCharacterMetrics(
      ' ',
      theme.textSpec(TextStyleKeys.code),
      NoriaParagraphStyle.oneLine,
    )
  }
}
