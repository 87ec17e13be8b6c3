/*
 * An editor input fold belonging to a rename session and registered under the
 * EditorInputFoldEntity parent type. It owns its anchor, which is deleted with it, and it is
 * itself deleted when its session is. It also references the entity that holds the typed text.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.document.LocalAnchor
import fleet.frontend.editor.components.EditorInputFoldEntity

data class RenameInputFoldEntity(override val eid: EID) : EditorInputFoldEntity {
  val anchor: LocalAnchor by AnchorAttr
  val session: RenameNewSessionEntity by sessionAttr
  val input: RenameInputTextEntity by InputAttr

  companion object : EntityType<RenameInputFoldEntity>(
    RenameInputFoldEntity::class,
    ::RenameInputFoldEntity,
    EditorInputFoldEntity.Companion
  ) {
    val AnchorAttr = requiredRef<LocalAnchor>("anchor", RefFlags.CASCADE_DELETE)

    val sessionAttr = requiredRef<RenameNewSessionEntity>("session", RefFlags.CASCADE_DELETE_BY)

    /**
     * Unlike the anchor and session refs, this ref has no cascade flag, so it ties neither
     * entity's lifetime to the other.
     */
    val InputAttr = requiredRef<RenameInputTextEntity>("input")
  }
}
