package fleet.frontend.code.completion

import fleet.frontend.code.completion.ui.CompletionList
import noria.NoriaContext

object CompletionPopupContent : (NoriaContext, CompletionSessionEntity) -> Unit {
  override fun invoke(context: NoriaContext, dbCompletion: CompletionSessionEntity) {
    context.CompletionList(dbCompletion)
  }
}
