/*
 * Renders a documentation body: the HTML content sits in a top-centered box, with a separator
 * across its top when there is a header, and any code examples follow below. The header flag both
 * pushes the HTML down and adds the separator, so the two always appear together.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.layout.outset
import fleet.protocol.code.documentation.DocumentationExample
import noria.NoriaContext
import noria.ui.components.awt.Hyperlink
import noria.ui.components.awt.html
import noria.ui.events.HandlerScope

@Composable
internal fun NoriaContext.documentationBodyColumn(
  hasHeader: Boolean,
  content: String,
  documentationStyleSheet: String?,
  openDocumentationHyperlink: HandlerScope.(Hyperlink) -> Unit,
  padding: Dp,
  examples: List<DocumentationExample>,
) {
  Box(contentAlignment = Alignment.TopCenter, propagateMinConstraints = true) {
    // With a header, the HTML is pushed down by the separator thickness plus 8 dp so that the
    // separator drawn at the top of the box does not cover the text.
    html(text = content,
         modifier = if (hasHeader) Modifier.padding(top = Thickness.Regular + 8.dp) else Modifier,
         documentationStyleSheet = documentationStyleSheet,
         openUrl = openDocumentationHyperlink)
    if (hasHeader) {
      // The separator lives in a box sized to match its parent, so it adds nothing to the measured
      // size of the HTML.
      Box(
        modifier = Modifier.matchParentSize(),
      ) {
        HorizontalSeparator(Modifier.fillMaxWidth().outset(padding))
      }
    }
  }
  // An empty examples list adds neither the 8 dp spacer nor the examples view.
  if (examples.isNotEmpty()) {
    Spacer(Modifier.height(8.dp))
    ExamplesView(examples = examples)
  }
}
