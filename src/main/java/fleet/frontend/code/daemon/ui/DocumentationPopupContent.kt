package fleet.frontend.code.daemon.ui

import fleet.frontend.code.documentation.DocumentationPopupEntity
import noria.NoriaContext

private object DocumentationPopupContent : (NoriaContext, DocumentationPopupEntity) -> Unit {
  override fun invoke(recomposer: NoriaContext, data: DocumentationPopupEntity) =
    recomposer.documentationView(data, false)
}
