package fleet.frontend.code.daemon.ui

import fleet.common.document.EditorEntity
import fleet.frontend.editor.AutoImportWidget
import noria.NoriaContext

internal class AutoImportBoundaryContent(private val widget: AutoImportWidget,
                                         private val editorEntity: EditorEntity) : Function1<NoriaContext, Unit> {
  override fun invoke(it: NoriaContext) {
    widget.autoImportWidget(it, editorEntity)
  }
}
