/*
 * Stores an optional text for a rename session; UNIQUE allows at most one per session, and the
 * entity is deleted along with that session.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import kotlinx.serialization.builtins.serializer

data class RenameFinishText(override val eid: EID) : Entity {
  val session: RenameNewSessionEntity by sessionAttr
  val content: String? by contentAttr

  companion object : EntityType<RenameFinishText>(RenameFinishText::class, ::RenameFinishText) {
    val sessionAttr = requiredRef<RenameNewSessionEntity>("session", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)

    /**
     * This value is optional, so content is null until something writes it.
     */
    val contentAttr = optionalValue("content", String.serializer())
  }
}
