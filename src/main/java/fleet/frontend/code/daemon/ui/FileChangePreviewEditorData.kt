/*
 * Builds the EditorData for a changed-file preview from the file's editor entity, the current
 * theme and the preview editor settings, then adjusts it in two steps. When the file has its own
 * line-number renderer, the current line is not painted and the gutter uses that renderer and its
 * width. Every result then drops the gutter hover widget, hides breakpoints and shows the status
 * bar.
 */
package fleet.frontend.code.daemon.ui

import fleet.compose.theme.theme
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.ui.editor.EditorSettingsKey
import fleet.frontend.ui.editor.GutterMaxLineNumberDigitCount
import fleet.frontend.ui.editor.LineNumberRenderer
import fleet.frontend.ui.editor.editorData
import fleet.frontend.ui.editor.previewEditorSettings
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.GutterHoverWidget
import noria.ui.components.editor.PaintCurrentLine

internal class FileChangePreviewEditorData(private val fileInfo: ChangedFile) : (NoriaContext) -> EditorData {
  override fun invoke(context: NoriaContext): EditorData {
    RTenterScope(context, 214)
    val editorEntity = fileInfo.editorEntity

    // The theme is read in a nested scope inside the one opened above, and both scopes are closed
    // before the data is adjusted.
    RTenterScope(context, 213)
    val theme = context.theme
    RTexitScope(context)
    val editorData = context.editorData(editorEntity, theme, previewEditorSettings)
    RTexitScope(context)
    return editorData.let {
      // lineNumberCustomWidth is asserted non-null here, so a file with a custom renderer must
      // also carry a width or this throws.
      if (fileInfo.lineNumberCustomRenderer != null) {
        it.copy(
          meta = it.meta
            .assoc(PaintCurrentLine, false)
            .assoc(LineNumberRenderer, fileInfo.lineNumberCustomRenderer)
            .assoc(GutterMaxLineNumberDigitCount, fileInfo.lineNumberCustomWidth!!)
        )
      } else it
    }.run {
      // make sure that the GutterHoverWidget state is not rendered
      copy(
        meta = meta.dissoc(GutterHoverWidget),
        settings = settings
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showBreakpoints), false)
          .assoc(EditorSettingsKey(EditorRenderingSettingsKeys.showStatusBar), true)
      )
    }
  }
}
