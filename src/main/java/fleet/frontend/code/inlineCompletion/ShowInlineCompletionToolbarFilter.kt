/*
 * Popup filter that accepts only inline completion toolbar entities and rejects every other editor
 * popup.
 */
package fleet.frontend.code.inlineCompletion

import fleet.frontend.editor.components.EditorPopupEntity

object ShowInlineCompletionToolbarFilter : (EditorPopupEntity) -> Boolean {
  override fun invoke(popup: EditorPopupEntity): Boolean =
    popup is InlineCompletionToolbarEntity
}
