package fleet.frontend.code.inlineCompletion

import noria.NoriaContext

private object ToolbarPopupContent : (NoriaContext, InlineCompletionToolbarEntity) -> Unit {
  override fun `invoke`(context: NoriaContext, it: InlineCompletionToolbarEntity) {
    context.toolbarPopupContent()
  }
}
