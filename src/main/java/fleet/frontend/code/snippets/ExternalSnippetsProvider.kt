package fleet.frontend.code.snippets

import fleet.common.document.EditorEntity

/**
 * Snippets that another plugin offers, registered with [externalSnippetsProvider]: where one is
 * available for the text before the caret, Insert Snippet takes its snippets instead of the language's.
 */
interface ExternalSnippetsProvider {
  fun isAvailable(editorEntity: EditorEntity, lineTextUpToCaret: String): Boolean

  /** The snippets whose prefix ends [lineTextUpToCaret]. */
  suspend fun snippets(editorEntity: EditorEntity, lineTextUpToCaret: String): List<SnippetWithPrefix>
}
