/*
 * Records one postline that a rename session shows in an editor, keyed by its layout postline id,
 * and removes that postline from the layout when the entity is retracted. Deleting either the
 * session or the editor retracts it through the cascade flags.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.exists

import fleet.common.document.EditorEntity
import fleet.frontend.editor.layout

import kotlinx.serialization.builtins.serializer

data class RenameInfoPostlineEntity(override val eid: EID) : RetractableEntity, Entity {
  val session: RenameNewSessionEntity by SessionAttr
  val editor: EditorEntity? by EditorAttr
  val postlineId: Long by PostlineIdAttr

  override fun onRetract(): RetractableEntity.Callback? {
    // The layout and id are captured before the callback is built, so the callback never reads
    // attributes of the retracted entity.
    val editorLayout = editor?.layout
    val idToDelete = postlineId

    return RetractableEntity.Callback {
      // The removal is skipped when there was no editor or its layout no longer exists, for
      // example when the editor's own deletion cascaded here.
      if (editorLayout != null && editorLayout.exists()) {
        editorLayout.removePostlines(this, listOf(idToDelete))
      }
    }
  }

  companion object : EntityType<RenameInfoPostlineEntity>(RenameInfoPostlineEntity::class, ::RenameInfoPostlineEntity) {
    val SessionAttr = requiredRef<RenameNewSessionEntity>("session", RefFlags.CASCADE_DELETE_BY)

    val EditorAttr = optionalRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)

    val PostlineIdAttr = requiredValue("postlineId", Long.serializer())
  }
}
