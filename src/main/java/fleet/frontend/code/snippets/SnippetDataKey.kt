/*
 * Derives the snippet component attached to the focused editor for action handling. It takes the
 * weighted editor entity, finds the components attached to that editor, keeps the
 * SnippetComponentEntity, and returns it at the same focus layer, or an empty list.
 */
package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.entities
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorComponentEntity
import noria.model.ActionContext
import noria.model.DerivedDataKey
import noria.model.FocusDataKey

object SnippetDataKey : DerivedDataKey<SnippetComponentEntity>() {
  override val identifier: String
    get() = "SnippetDataKey"

  /**
   * No editor or no snippet component gives an empty list, and two or more components fail the
   * require.
   */
  override fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<SnippetComponentEntity>> =
    FleetDataKeys.editorEntity.getWeighted(map)?.let { (editorEntity, focusLayerIndex, weight) ->
      entities(EditorComponentEntity.editorAttr, editorEntity)
        .filterIsInstance<SnippetComponentEntity>()
        // more than one snippet component on the same editor is an error
        .also { found ->
          require(found.size <= 1) { "Collection contains more than one matching element: ${found[0]}, ${found[1]}" }
        }
        .singleOrNull()
        ?.let {
          // Ranks one above the editor entry, e.g. editor weight 3 gives 4.
          listOf(ActionContext.Data(it, focusLayerIndex, weight + 1))
        }
    } ?: emptyList()
}
