/*
 * Markup for snippet placeholders: each variant ties a range to a snippet id and a placeholder
 * index. Ranges are drawn with the plain snippet attributes unless other attributes are given.
 */
package fleet.frontend.code.snippets

import fleet.protocol.code.completion.VariableInformation
import fleet.util.UID
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.editorScheme

sealed class PlaceholderData(private val attributesKey: TextAttributesKey) : MarkupData {
  abstract val snippetId: UID
  abstract val placeholderIndex: Int

  override fun attributesKey(): TextAttributesKey = attributesKey

  /**
   * Priority 3 is one below CurrentPlaceholder's 4.
   */
  override val priority: Int
    get() = 3

  /**
   * The placeholder index is given directly, with no variable information.
   */
  data class NamelessVariable(override val snippetId: UID, override val placeholderIndex: Int, val attributesKey: TextAttributesKey = editorScheme.snippet) : PlaceholderData(attributesKey)

  data class BackendVariable(override val snippetId: UID, val variableInfo: VariableInformation, val attributesKey: TextAttributesKey = editorScheme.snippet) : PlaceholderData(attributesKey) {
    /**
     * The index is read from the variable information on each access, so it always matches that
     * information.
     */
    override val placeholderIndex: Int
      get() = this.variableInfo.placeholderIndex
  }
}
