/*
 * Builds one row of the problems view: a severity icon from iconExpanded, an 8 dp gap, then a
 * BoxWithConstraints whose content is ProblemCellBoxContent. This lets the text part measure the
 * width left after the icon and gap. The Noria context is read from LocalNoriaContext, since the
 * RowScope lambda gets none.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import fleet.compose.theme.text.TextSpec
import fleet.frontend.editor.components.ProblemSeverity
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class ProblemCellRowContent(private val severity: ProblemSeverity, private val density: Density, private val lineNumbersLength: Int, private val problem: ProblemData, private val textColor: Color, private val lineNumber: Long, private val lineNumberFont: TextSpec) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(scope: RowScope) {
    val context = LocalNoriaContext.current
    RTenterScope(context, 499)
    context.iconExpanded(severity)
    RTexitScope(context)
    RTenterScope(context, 500)
    context.Spacer(Modifier.width(8.dp))
    RTexitScope(context)
    RTenterScope(context, 508)
    // Every constructor argument except severity is forwarded. The RTclosure array lists the same
    // six values in the same order as ProblemCellBoxContent's constructor takes them.
    context.BoxWithConstraints(content = RTclosure(arrayOf<Any?>(density, lineNumbersLength, problem, textColor, lineNumber, lineNumberFont)) { ProblemCellBoxContent(density, lineNumbersLength, problem, textColor, lineNumber, lineNumberFont)(this) })
    RTexitScope(context)
  }
}
