/*
 * Draws a collapsed problem cell as a single row, vertically centred at listCellHeight. The row's
 * content comes from ProblemsViewListCellLineNumberRow.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.text.TextSpec
import fleet.frontend.ui.editor.problemsViewWidth
import kotlin.Unit

// Collapsed list cell: a single row at least as wide as the problems view.
internal class ProblemsViewListCellBox(
  private val data: ProblemData,
  private val lineNumber: Long,
  private val lineNumberFont: TextSpec,
) : @Composable (BoxScope) -> Unit {
  @Composable override fun invoke(box: BoxScope) {
    with(box) {
      // The minimum width is problemsViewWidth less 8.dp, so a 400.dp view gives 392.dp. No
      // maximum is set, so a long row may grow wider. The 14.dp padding comes after widthIn, so it
      // insets the content inside that width.
      Row(
        modifier = Modifier
          .height(listCellHeight)
          .widthIn(min = problemsViewWidth - 8.dp)
          .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        ProblemsViewListCellLineNumberRow(data, lineNumber, lineNumberFont).invoke(this)
      }
    }
  }
}
