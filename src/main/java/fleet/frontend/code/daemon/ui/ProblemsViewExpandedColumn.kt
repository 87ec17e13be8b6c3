/*
 * Renders an expanded problem as a column of two parts. The top row comes from
 * ProblemsViewExpandedLineNumberRow and shows the description up to firstLineEndIndex together
 * with the line number. The rest of the description sits below it. Both parts share
 * firstLineEndIndex, textColor and firstLineWidth, so the text below lines up with the row above
 * it.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.layout.outset
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import kotlin.Unit
import kotlin.text.trimStart

// Expanded problem: the first line with its line number, then the rest of the description below it.
internal class ProblemsViewExpandedColumn(
  private val firstLineEndIndex: Int,
  private val problem: ProblemData,
  private val firstLineWidth: Int,
  private val textColor: Color,
  private val lineNumber: Long,
  private val lineNumberFont: TextSpec,
  private val lineNumbersLength: Int,
) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(column: ColumnScope) {
    with(column) { with(LocalNoriaContext.current) {
      Row {
        ProblemsViewExpandedLineNumberRow(
          firstLineEndIndex,
          problem,
          textColor,
          lineNumber,
          lineNumberFont,
          firstLineWidth,
        ).invoke(this)
      }
      // The rest is shown only when the split falls strictly inside the description; at 0 the row
      // has no text either, and at the full length nothing remains. For example, "abc\ndef" split
      // at 3 shows "def" once the leading newline is trimmed.
      if (firstLineEndIndex > 0 && firstLineEndIndex < problem.description.length) {
        // The width is firstLineWidth plus lineNumbersLength, both converted from pixels at the
        // current density, plus 4.dp to match the spacer in the row above.
        UiText(
          text = problem.description.substring(firstLineEndIndex).trimStart('\n'),
          color = textColor,
          style = NoriaParagraphStyle.multiline,
          themeKey = TextStyleKeys.defaultMultiline,
          modifier = Modifier.width(
            with(getCurrent(LocalDensity)) { firstLineWidth.toDp() + lineNumbersLength.toDp() + 4.dp }
          ).outset(top = 3.dp),
        )
      }
    } }
  }
}
