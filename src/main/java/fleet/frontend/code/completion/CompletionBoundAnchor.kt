/*
 * Database entity that binds a completion session to a local document anchor, with lifetimes tied
 * by cascading references.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.document.LocalAnchor

data class CompletionBoundAnchor(override val eid: Int) : Entity {
  companion object : EntityType<CompletionBoundAnchor>(CompletionBoundAnchor::class, ::CompletionBoundAnchor) {
    /**
     * The cascade flag deletes this entity when its session is deleted.
     */
    val SessionEntityAttr: Required<CompletionSessionEntity> = requiredRef("sessionEntity", RefFlags.CASCADE_DELETE_BY)
    /**
     * Deleting this entity also deletes the local anchor, and deleting the anchor deletes this
     * entity.
     */
    val LocalAnchorAttr: Required<LocalAnchor> = requiredRef("localAnchor", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
  }

  val sessionEntity: CompletionSessionEntity by SessionEntityAttr
  val localAnchor: LocalAnchor by LocalAnchorAttr
}
