/*
 * Renders the preview of one changed file inside a column: an optional header row, then an editor
 * limited to a set number of lines. fileChangePreview decides whether the header appears and
 * passes previewMaxEditorLineCount to the column class. The column class keeps the editor data in
 * a remembered cell built from fileInfo. It then hands that cell to a consumer that draws the
 * editor.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.NoriaRowScope

private class FileChangePreviewColumn(private val fileInfo: ChangedFile, private val maxEditorLineCount: Int) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(columnScope: ColumnScope) {
    val context = columnScope as NoriaContext
    RTenterScope(context, 215)
    // The closure captures fileInfo, so the cell's data comes from FileChangePreviewEditorData for
    // this file.
    val editorDataCell = context.rememberCell(RTclosure(arrayOf<Any?>(fileInfo), FileChangePreviewEditorData(fileInfo)))
    RTexitScope(context)
    RTenterScope(context, 220)
    context.CellConsumer(editorDataCell) { consumerContext, cell ->
      RTclosure(arrayOf<Any?>(fileInfo, maxEditorLineCount), FileChangePreviewEditor(fileInfo, maxEditorLineCount)).invoke(consumerContext, cell)
    }
    RTexitScope(context)
  }
}

/** The preview of a changed file: its icon, name and folder where [showHeader], then the editor that shows its change. */
@Composable
internal fun ColumnScope.fileChangePreview(fileInfo: ChangedFile, showHeader: Boolean) {
  val fileAddress = fileInfo.fileAddress
  // The header needs the file address for its path, so a file without an address gets no header
  // even when showHeader is true.
  if (showHeader && fileAddress != null) Row(verticalAlignment = Alignment.CenterVertically) {
    // The folder label is the parent of the address path, or null when the path has no parent.
    FileChangePreviewRow(fileAddress, fileInfo, fileAddress.path.parent()?.toString()).invoke(NoriaRowScope(this@fileChangePreview as NoriaContext, this))
  }
  FileChangePreviewColumn(fileInfo, previewMaxEditorLineCount).invoke(this)
}
