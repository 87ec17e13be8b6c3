/*
 * Derives a Unit data value that exists only when the weighted editor entity has no snippet
 * component attached, so actions can require that no snippet is active.
 */
package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.entities
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.EditorComponentEntity
import noria.model.ActionContext
import noria.model.DerivedDataKey
import noria.model.FocusDataKey

object NoActiveSnippetDataKey: DerivedDataKey<Unit>() {
  override val identifier: String
    get() = "NoActiveSnippetDataKey"

  override fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<Unit>> {
    // With no editor in the context there is nothing to check, so the key yields no data.
    val (editorEntity, index, weight) = FleetDataKeys.editorEntity.getWeighted(map) ?: return emptyList()
    val editorComponentEntity = entities(EditorComponentEntity.editorAttr, editorEntity)
    val hasSnippetEntity = editorComponentEntity.any { it is SnippetComponentEntity }
    return when (hasSnippetEntity) {
      true -> emptyList()
      // Keeps the editor's index and raises its weight by one, e.g. weight 5 becomes 6.
      false -> listOf(ActionContext.Data(Unit, index, weight + 1))
    }
  }

}
