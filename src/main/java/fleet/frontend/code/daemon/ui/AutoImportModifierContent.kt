/*
 * Builds the composable content for the auto-import widget by wrapping an
 * AutoImportBoundaryContent inside a Noria boundary.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.common.document.EditorEntity
import fleet.frontend.editor.AutoImportWidget
import noria.NoriaContext
import noria.ui.core.boundary

internal class AutoImportModifierContent(private val widget: AutoImportWidget,
                                         private val editorEntity: EditorEntity) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(it: NoriaContext) {
    it.boundary {
      // A new AutoImportBoundaryContent is built on every invocation and called directly with the
      // boundary's receiver context.
      AutoImportBoundaryContent(widget, editorEntity)(this)
    }
  }
}
