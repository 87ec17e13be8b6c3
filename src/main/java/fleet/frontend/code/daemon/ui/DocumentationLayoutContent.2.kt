package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.protocol.code.documentation.DocumentationExample
import kotlin.Unit
import noria.NoriaContext
import noria.ui.components.awt.Hyperlink
import noria.ui.events.HandlerScope

private class DocumentationLayoutContent(
  private val content: String?,
  private val hasHeader: Boolean,
  private val documentationStyleSheet: String,
  private val openDocumentationHyperlink: (HandlerScope, Hyperlink) -> Unit,
  private val padding: Dp,
  private val examples: List<DocumentationExample>,
) : (NoriaContext) -> Unit {
  override fun invoke(layout: NoriaContext) {
    if (content != null) {
      layout.Column(modifier = Modifier.width(IntrinsicSize.Max).widthIn(min = 300.dp)) {
        if (hasHeader) {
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
