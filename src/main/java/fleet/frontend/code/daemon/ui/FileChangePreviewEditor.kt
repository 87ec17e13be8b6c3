/*
 * Draws the editor of a changed-file preview with a height cap that fits at most
 * maxEditorLineCount lines. The line height comes from monospaced font metrics, memoized on
 * whether the editor data aligns symbols by grid.
 */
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
  @Composable override fun invoke(context: NoriaContext, editorData: State<EditorData>) {
    val alignSymbolsByGrid = editorData.value.meta.contains(AlignSymbolsByGrid)
    RTenterScope(context, 218)
    val monospacedFontMetrics = context.memo(RTclosure(arrayOf<Any?>(alignSymbolsByGrid), MonospacedFontMetricsMemo(alignSymbolsByGrid)))
    RTexitScope(context)
    val lineHeight = monospacedFontMetrics.effectiveLineHeight
    // Without a layout the count falls back to maxEditorLineCount, so the cap then uses the full
    // limit.
    val maxLinesToShow = fileInfo.editorEntity.layout?.totalSlicesLinesCount() ?: maxEditorLineCount
    val showLineCount = min(maxLinesToShow, maxEditorLineCount)
    // Example: a line height of 18.dp, a layout of 3 lines and a limit of 10 give min(3, 10) = 3
    // and a maximum height of 18 * 3 + 12 = 66.dp.
    val maxHeight = (lineHeight * showLineCount) + 12.dp
    RTenterScope(context, 219)
    context.editorEntityView(fileInfo.editorEntity, editorData, Modifier.heightIn(max = maxHeight))
    RTexitScope(context)
  }
}
