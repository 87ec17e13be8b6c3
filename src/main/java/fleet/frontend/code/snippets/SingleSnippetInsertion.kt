/*
 * Inserts the only candidate snippet into the editor, using the scope found for the code plugin.
 */
package fleet.frontend.code.snippets

import fleet.common.document.EditorEntity
import fleet.frontend.code.CodePlugin
import fleet.kernel.plugins.findPluginScope

internal class SingleSnippetInsertion(
  private val possibleSnippets: List<SnippetWithPrefix>,
  private val editor: EditorEntity,
) {
  suspend operator fun invoke() {
    // single() throws unless the list holds exactly one snippet, so callers must pass a
    // one-element list.
    val snippet = possibleSnippets.single()
    val scope = findPluginScope(CodePlugin)
    insertSnippetDescriptor(snippet, editor, scope)
  }
}
