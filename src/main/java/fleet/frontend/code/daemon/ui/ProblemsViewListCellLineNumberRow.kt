/*
 * Splits a collapsed row into a weighted inner row holding the icon and description, followed by
 * the line number in the secondary text colour.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.text.TextSpec
import kotlin.Unit

// Problem row content with the line number at its end.
internal class ProblemsViewListCellLineNumberRow(
  private val data: ProblemData,
  private val lineNumber: Long,
  private val lineNumberFont: TextSpec,
) : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    with(row) { with(LocalNoriaContext.current) {
      // Weighted children are measured after unweighted ones, so the line number gets its width
      // first. With fill set to false, this row takes at most the space left over and does not
      // have to fill it.
      Row(Modifier.weight(1f, false), verticalAlignment = Alignment.CenterVertically) {
        ProblemsViewListCellRowContent(data).invoke(this)
      }
      // The 4.dp start padding keeps the number apart from a long description that has been
      // squeezed.
      LineNumbers(
        lineNumber = lineNumber,
        lineNumberFont = lineNumberFont,
        color = cardTextSecondaryColor(),
        Modifier.padding(start = 4.dp),
      )
    } }
  }
}
