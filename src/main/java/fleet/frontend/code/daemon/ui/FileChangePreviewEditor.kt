package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.frontend.editor.layout
import fleet.frontend.ui.editor.editorEntityView
import kotlin.math.min
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.memo
import noria.ui.components.editor.AlignSymbolsByGrid
import noria.ui.components.editor.EditorData

internal class FileChangePreviewEditor(
  private val fileInfo: ChangedFile,
  private val maxEditorLineCount: Int
) : @Composable (NoriaContext, State<EditorData>) -> Unit {
  @Composable override fun invoke(p1: NoriaContext, p2: State<EditorData>) {
    val alignSymbolsByGrid = p2.value.meta.contains(AlignSymbolsByGrid)
    RTenterScope(p1, 218)
    val monospacedFontMetrics = p1.memo(RTclosure(arrayOf<Any?>(alignSymbolsByGrid), MonospacedFontMetricsMemo(alignSymbolsByGrid)))
    RTexitScope(p1)
    val lineHeight = monospacedFontMetrics.effectiveLineHeight
    val maxLinesToShow = fileInfo.editorEntity.layout?.totalSlicesLinesCount() ?: maxEditorLineCount
    val showLineCount = min(maxLinesToShow, maxEditorLineCount)
    val maxHeight = (lineHeight * showLineCount) + 12.dp
    RTenterScope(p1, 219)
    p1.editorEntityView(fileInfo.editorEntity, p2, Modifier.heightIn(max = maxHeight))
    RTexitScope(p1)
  }
}
