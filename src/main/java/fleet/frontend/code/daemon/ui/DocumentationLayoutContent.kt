/*
 * Builds the header of a documentation popup from error messages and an optional definition. It
 * also declares a private composable class that lays out a titled documentation body with HTML and
 * code examples. The header function draws nothing unless hasHeader is set. Inside the header,
 * errors come first, then a separator only when both errors and a definition exist, then the
 * definition HTML.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.layout.outset
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.frontend.code.documentation.DaemonTooltipData
import fleet.protocol.code.documentation.DocumentationExample
import kotlin.Unit
import noria.NoriaContext
import noria.ui.components.Divider
import noria.ui.components.Label
import noria.ui.components.Text
import noria.ui.components.awt.Html
import noria.ui.components.awt.Hyperlink
import noria.ui.components.awt.html
import noria.ui.components.withCodeStyle
import noria.ui.events.HandlerScope

@Composable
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
    // The column takes the intrinsic width of its widest child but never less than 300 dp, and
    // keeps 8 dp between the errors, the separator and the definition.
    Column(modifier = Modifier.width(IntrinsicSize.Max).widthIn(min = 300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      if (errorMessages.isNotEmpty()) {
        ErrorsView(errorMessages, fixes, popupEntity)
      }
      if (definition != null) {
        // The separator only divides errors from the definition, so with no errors the definition
        // opens the column with no line above it.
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

/**
 * Holds its inputs and acts as a composable function of the layout context. Nothing is drawn when
 * content is null, even if there are examples.
 */
private class DocumentationLayoutContent(
  private val content: String?,
  private val hasHeader: Boolean,
  private val documentationStyleSheet: String,
  private val openDocumentationHyperlink: (HandlerScope, Hyperlink) -> Unit,
  private val padding: Dp,
  private val examples: List<DocumentationExample>,
) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(layout: NoriaContext) {
    if (content != null) {
      layout.Column(modifier = Modifier.width(IntrinsicSize.Max).widthIn(min = 300.dp)) {
        if (hasHeader) {
          // With a header, a "Documentation" label row with 4 dp vertical padding and a divider
          // come before the padded body.
          Row(modifier = Modifier.padding(horizontal = padding, vertical = 4.dp)) {
            Label("Documentation")
          }
          Divider()
        }

        Column(modifier = Modifier.padding(padding)) {
          Html(
            text = content,
            styleSheet = documentationStyleSheet,
            onHyperlinkUpdate = openDocumentationHyperlink
          )
          // Each example's source is appended in code style as its own text block under the HTML,
          // in list order.
          examples.forEach { example ->
            Text(buildAnnotatedString {
              withCodeStyle {
                append(example.source)
              }
            })
          }

        }


      }
    }

  }
}
