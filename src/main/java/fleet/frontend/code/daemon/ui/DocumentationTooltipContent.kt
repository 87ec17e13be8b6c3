package fleet.frontend.code.daemon.ui

import fleet.frontend.code.documentation.DocumentationTooltipEntity
import noria.NoriaContext

private object DocumentationTooltipContent : (NoriaContext, DocumentationTooltipEntity) -> Unit {
  override fun invoke(recomposer: NoriaContext, data: DocumentationTooltipEntity) =
    recomposer.documentationView(data, true)
}
