/*
 * Holds a chosen snippet, an editor and a coroutine scope, and inserts the snippet into the editor
 * when invoked.
 */
package fleet.frontend.code.snippets

import fleet.common.document.EditorEntity

import kotlinx.coroutines.CoroutineScope

internal class SelectedSnippetInsertion(
  private val snippet: SnippetWithPrefix,
  private val editor: EditorEntity,
  private val scope: CoroutineScope,
) {
  suspend operator fun invoke() {
    insertSnippetDescriptor(snippet, editor, scope)
  }
}
