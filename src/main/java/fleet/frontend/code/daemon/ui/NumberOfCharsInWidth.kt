package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.compose.theme.text.paragraphMonospacedEditorFontMetrics
import fleet.frontend.ui.editor.problemsViewWidth
import kotlin.math.roundToInt
import noria.NoriaContext

// How many monospaced editor characters fit into the problems view width
internal val NumberOfCharsInWidth: @Composable NoriaContext.() -> Int = {

  val fontMetrics = paragraphMonospacedEditorFontMetrics()
  val roundedIntegralCharacters = (problemsViewWidth.value / fontMetrics.charWidth).roundToInt()
  roundedIntegralCharacters
}
