/*
 * Adapts an auto-import widget and editor into a composable function of a Noria context, so it can
 * be passed wherever such a lambda is expected.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.common.document.EditorEntity
import fleet.frontend.editor.AutoImportWidget
import noria.NoriaContext

internal class AutoImportBoundaryContent(private val widget: AutoImportWidget,
                                         private val editorEntity: EditorEntity) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(it: NoriaContext) {
    // with(widget) brings the widget's autoImportWidget extension into scope so it can be called
    // on the given context.
    with(widget) { it.autoImportWidget(editorEntity) }
  }
}
