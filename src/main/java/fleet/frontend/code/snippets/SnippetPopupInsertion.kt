/*
 * Builds a change that opens the snippet choice popup at a caret offset. It closes the editor's
 * popups, anchors the offset in the document, and creates a SnippetPopupEntity linked to the
 * editor and its document.
 */
package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.createAnchor
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.closeAllPopups

internal class SnippetPopupInsertion(
  private val editor: EditorEntity,
  private val caretOffset: Long,
  private val possibleSnippets: List<SnippetWithPrefix>,
  ) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Does nothing if the editor entity no longer exists when the change runs.
    if (editor.exists()) {
      closeAllPopups(change, editor)
      val anchor = createAnchor(change, editor.document, caretOffset)
      change.new(SnippetPopupEntity) {
        // Converting to a set drops duplicate snippets.
        it.set(SnippetPopupEntity.SnippetsAttr, possibleSnippets.toSet())
        it.set(EditorPopupEntity.anchorAttr, anchor)
        it.set(EditorComponentEntity.editorAttr, editor)
        it.set(DocumentComponentEntity.documentAttr, editor.document)
      }
    }
  }
}
