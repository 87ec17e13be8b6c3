package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.layout.outset
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.frontend.code.documentation.DaemonTooltipData
import noria.NoriaContext
import noria.ui.components.awt.Hyperlink
import noria.ui.components.awt.html
import noria.ui.events.HandlerScope

internal fun NoriaContext.documentationLayoutContent(
  hasHeader: Boolean,
  errorMessages: List<DaemonTooltipData>,
  fixes: MutableState<List<DaemonFix>?>,
  popupEntity: BaseDocEntity,
  definition: String?,
  padding: Dp,
  documentationStyleSheet: String?,
  openDocumentationHyperlink: HandlerScope.(Hyperlink) -> Unit,
) {
  if (hasHeader) {
    Column(modifier = Modifier.width(IntrinsicSize.Max).widthIn(min = 300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      if (errorMessages.isNotEmpty()) {
        ErrorsView(errorMessages, fixes, popupEntity)
      }
      if (definition != null) {
        if (errorMessages.isNotEmpty()) {
          HorizontalSeparator(Modifier.fillMaxWidth().outset(padding))
        }
        html(
          text = definition,
          documentationStyleSheet = documentationStyleSheet,
          openUrl = openDocumentationHyperlink
        )
      }
    }
  }
}
