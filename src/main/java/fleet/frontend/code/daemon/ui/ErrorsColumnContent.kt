/*
 * Renders each DaemonTooltipData as an ErrorMessageView in a column, treating the ColumnScope
 * receiver as a NoriaContext. Each message's keyed noria scope and runtime scope are entered and
 * then exited in mirrored order.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import fleet.frontend.code.documentation.DaemonTooltipData
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.impl.enterScope
import noria.impl.exitScope

internal class ErrorsColumnContent(private val errorMessages: List<DaemonTooltipData>) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(p1: ColumnScope) {
    for (message in errorMessages) {
      // The cast runs once per message, so an empty list renders nothing and never casts the
      // receiver.
      val context = p1 as NoriaContext
      // Each message gets its own keyed scope
      context.noriaState?.enterScope(message)
      RTenterScope(context, 302)
      context.ErrorMessageView(message)
      RTexitScope(context)
      context.noriaState?.exitScope()
    }
  }
}
