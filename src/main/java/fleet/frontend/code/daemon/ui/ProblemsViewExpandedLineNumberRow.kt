/*
 * Lays out one row of an expanded problem, used as the top row of ProblemsViewExpandedColumn. The
 * row holds the description cut at firstLineEndIndex at a fixed width, then a 4.dp gap, then the
 * line number. The fixed text width keeps the number in a predictable column.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.layout.outset
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import kotlin.Unit

// First line of an expanded problem description followed by its line number.
internal class ProblemsViewExpandedLineNumberRow(
  private val firstLineEndIndex: Int,
  private val problem: ProblemData,
  private val textColor: Color,
  private val lineNumber: Long,
  private val lineNumberFont: TextSpec,
  private val firstLineWidth: Int,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    with(row) { with(LocalNoriaContext.current) {
      // When firstLineEndIndex is 0 or negative, the text and gap are skipped and only the line
      // number is drawn.
      if (firstLineEndIndex > 0) {
        // firstLineWidth is in pixels and is converted at the current density; for example, 200 px
        // at density 2 gives 100.dp.
        UiText(
          text = problem.description.substring(0, firstLineEndIndex),
          color = textColor,
          style = NoriaParagraphStyle(1L, ""),
          modifier = with(getCurrent(LocalDensity)) { Modifier.width(firstLineWidth.toDp()) },
        )
        // This gap is the 4.dp that ProblemsViewExpandedColumn adds to the width of the text
        // below.
        Spacer(modifier = Modifier.width(4.dp))
      }
      LineNumbers(
        lineNumber = lineNumber,
        lineNumberFont = lineNumberFont,
        color = textColor,
        Modifier.outset(top = 2.75.dp),
      )
    } }
  }
}
