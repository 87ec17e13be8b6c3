/*
 * Editor markup that paints a range with the scheme's selected-snippet attributes.
 */
package fleet.frontend.code.snippets

import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.editorScheme

internal class CurrentPlaceholder : MarkupData {
  override fun attributesKey(): TextAttributesKey =
    editorScheme.snippetSelected

  /**
   * Priority 4 is one above the 3 used by PlaceholderData.
   */
  override val priority: Int
    get() = 4
}
