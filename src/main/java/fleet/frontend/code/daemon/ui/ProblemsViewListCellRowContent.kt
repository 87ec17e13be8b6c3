/*
 * Fills the inner row of a collapsed cell: the severity icon, an 8.dp gap, the description in
 * single-line style, and a trailing weighted spacer.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.compose.theme.text.NoriaParagraphStyle
import kotlin.Unit

// Severity icon followed by the one-line problem description.
internal class ProblemsViewListCellRowContent(private val data: ProblemData) :
  @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    with(row) { with(LocalNoriaContext.current) {
      icon(severity = data.severity)
      Spacer(Modifier.width(8.dp))
      UiText(
        text = data.description,
        color = cardTextPrimaryColor(),
        style = NoriaParagraphStyle.oneLine,
      )
      // The spacer takes whatever width is left after the text, so short descriptions stay at the
      // start of the row.
      Spacer(Modifier.weight(1F))
    } }
  }
}
