package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.ColumnScope
import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope

private class FileChangePreviewColumn(private val fileInfo: ChangedFile, private val maxEditorLineCount: Int) : (ColumnScope) -> Unit {
  override fun invoke(p1: ColumnScope) {
    val context = p1 as NoriaContext
    RTenterScope(context, 215)
    val editorDataCell = context.rememberCell(RTclosure(arrayOf<Any?>(fileInfo), FileChangePreviewEditorData(fileInfo)))
    RTexitScope(context)
    RTenterScope(context, 220)
    context.CellConsumer(editorDataCell, RTclosure(arrayOf<Any?>(fileInfo, maxEditorLineCount), FileChangePreviewEditor(fileInfo, maxEditorLineCount)))
    RTexitScope(context)
  }
}
