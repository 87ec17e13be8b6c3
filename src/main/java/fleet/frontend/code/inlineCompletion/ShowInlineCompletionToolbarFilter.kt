package fleet.frontend.code.inlineCompletion

import fleet.frontend.editor.components.EditorPopupEntity

object ShowInlineCompletionToolbarFilter : (EditorPopupEntity) -> Boolean {
  override fun invoke(it: EditorPopupEntity): Boolean =
    it is InlineCompletionToolbarEntity
}
