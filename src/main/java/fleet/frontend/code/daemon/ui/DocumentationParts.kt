/*
 * Small pieces of the documentation view: a shared logger, the row that shows a problem's message
 * behind a dot coloured by its severity, following a documentation link, and a box content built
 * from an editor's data and model. The link handler only forwards the link's target and text, with
 * its origin, to the documentation navigation.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.compose.theme.components.UiText
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.code.documentation.DaemonTooltipData
import fleet.frontend.code.documentation.navigateToDocumentationUri
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.logging.KLoggers
import noria.NoriaContext
import noria.model.components.editor.EditorModel
import noria.ui.components.awt.Hyperlink
import noria.ui.components.editor.EditorData

/** The documentation view's logger. */
internal object DocumentationView {
  /**
   * One logger, created with the object and keyed by its class.
   */
  val logger = KLoggers.logger(DocumentationView::class)
}

/** A problem's message: a mark of its severity's colour, then its description. */
@Composable
internal fun NoriaContext.ErrorMessageView(tooltipData: DaemonTooltipData, modifier: Modifier = Modifier) {
  // Top alignment keeps the dot beside the first line when a long description wraps onto several
  // lines.
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // A 10dp circle, moved 4dp down from the row's top to sit by the first line of text.
    Box(Modifier.padding(top = 4.dp).size(10.dp).background(severityColor(tooltipData.severity), CircleShape))
    UiText(tooltipData.description, paragraphStyle = NoriaParagraphStyle.multiline)
  }
}

/**
 * The when is the function's value and has no else, so every Severity value must map to a colour
 * or the code fails to compile.
 */
private fun severityColor(severity: DaemonApi.Severity): Color = when (severity) {
  DaemonApi.Severity.ERROR -> Color(0xFFE55757)
  DaemonApi.Severity.WARNING -> Color(0xFFE0A33B)
  DaemonApi.Severity.WEAK_WARNING -> Color(0xFFB4B4B4)
  DaemonApi.Severity.INFORMATION -> Color(0xFF3574F0)
}

/** Follows a link of the documentation: to the URL, or to the symbol that it names. */
internal suspend fun openDocumentationLink(
  hyperlink: Hyperlink,
  originTabGroup: TabGroupEntity?,
  originEditor: EditorEntity,
  originOffset: Long,
  windowEntity: WindowEntity,
) = navigateToDocumentationUri(hyperlink.href, hyperlink.text, originTabGroup, originEditor, originOffset, windowEntity)

/**
 * Hands the editor's data and model to ExampleEditorContent and runs what it returns in this box
 * scope.
 */
@Composable
internal fun BoxScope.EditorBoundaryContent(data: EditorData, model: EditorModel) = ExampleEditorContent(data, model)(this)
