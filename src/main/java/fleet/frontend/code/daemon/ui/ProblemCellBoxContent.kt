/*
 * Lays out the text part of a problem cell. It works out how many pixels the first line of the
 * description may use, asks firstLineEndIndex where that line ends, and passes the result with all
 * its own inputs to a Column filled by ProblemCellColumnContent. The constraints come from the
 * BoxWithConstraints that ProblemCellRowContent places after the icon and gap.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import fleet.compose.theme.text.TextSpec
import fleet.frontend.ui.editor.problemsViewWidth
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class ProblemCellBoxContent(private val density: Density, private val lineNumbersLength: Int, private val problem: ProblemData, private val textColor: Color, private val lineNumber: Long, private val lineNumberFont: TextSpec) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable override fun invoke(scope: BoxWithConstraintsScope) {
    val firstLineWidth = if (scope.constraints.maxWidth == Int.MAX_VALUE) {
      // Unbounded width: derive the available width from the problems view width instead
      with(density) { (problemsViewWidth - 56.dp).roundToPx() } - lineNumbersLength
    } else {
      // Bounded case: subtract the line-number width, then an 8 dp margin. For example, maxWidth
      // 400 px, lineNumbersLength 30 and density 1 give 400 - 30 - 8 = 362 px.
      val maxWidth = (scope.constraints.maxWidth - lineNumbersLength)
      maxWidth - with(density) { 8.dp.roundToPx() }
    }
    
    val context = LocalNoriaContext.current
    RTenterScope(context, 501)
    // Only the first 50 characters of the description are passed to firstLineEndIndex, together
    // with the width computed above.
    val firstLineEndIndex = context.firstLineEndIndex(problem.description.take(50), firstLineWidth)
    RTexitScope(context)
    RTenterScope(context, 507)
    context.Column(content = RTclosure(arrayOf<Any?>(firstLineEndIndex, problem, firstLineWidth, textColor, lineNumber, lineNumberFont, lineNumbersLength)) { ProblemCellColumnContent(firstLineEndIndex, problem, firstLineWidth, textColor, lineNumber, lineNumberFont, lineNumbersLength)(this) })
    RTexitScope(context)
  }
}
