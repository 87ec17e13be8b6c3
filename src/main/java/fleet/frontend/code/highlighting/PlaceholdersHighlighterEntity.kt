/*
 * Declares a database entity that ties a placeholder highlighter to an editor, keeps its cached
 * folds as a serialized value and its info as a transient one.
 */
package fleet.frontend.code.highlighting

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.document.EditorEntity

import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

internal data class PlaceholdersHighlighterEntity(override val eid: EID): Entity {
  companion object: EntityType<PlaceholdersHighlighterEntity>(PlaceholdersHighlighterEntity::class, ::PlaceholdersHighlighterEntity) {
    /**
     * CASCADE_DELETE_BY removes this entity when its editor entity is deleted.
     */
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val cachedFoldsAttr = requiredValue<Set<Long>>(
      "cachedFolds",
      serializer = SetSerializer(Long.serializer())
    )
    /**
     * Transient: held in memory only, so it needs no serializer, unlike cachedFolds.
     */
    val infoAttr = requiredTransient<PlaceholderHighlighterInfo>("info")
  }

  val editor by editorAttr
  val cachedFolds by cachedFoldsAttr
  val info by infoAttr
}
