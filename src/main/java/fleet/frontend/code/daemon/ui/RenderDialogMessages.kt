/*
 * Renders a dialog's message as one multiline text for each line, splitting the message on newline
 * characters.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.ColumnScope
import fleet.compose.theme.components.UiText
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.protocol.code.daemon.DaemonApi
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class RenderDialogMessages(private val dialogInfo: DaemonApi.DialogInfo) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(columnScope: ColumnScope) {
    val context = columnScope as NoriaContext
    // message is asserted non-null, so a dialog without a message throws here; an empty message
    // still yields one empty text, since split returns a single empty part.
    dialogInfo.message!!.split('\n')
        .forEach {
          RTenterScope(context, 197)
          context.UiText(it, paragraphStyle = NoriaParagraphStyle.multiline)
          RTexitScope(context)
        }
  }
}
