/*
 * Ties a range marker in a document to the text describing the expression type found there, stored
 * as a database entity.
 */
package fleet.frontend.code.elementInfo

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.LocalRangeMarker
import kotlinx.serialization.builtins.serializer

data class ExpressionTypeEntity(override val eid: EID) : Entity {
  val range: LocalRangeMarker by rangeAttr
  val presentation: String by presentationAttr

  companion object : EntityType<ExpressionTypeEntity>(ExpressionTypeEntity::class, ::ExpressionTypeEntity) {
    /**
     * Both cascade flags are set, so deleting this entity or its range marker also deletes the
     * other.
     */
    val rangeAttr = requiredRef<LocalRangeMarker>("range", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    val presentationAttr = requiredValue("presentation", String.serializer())
  }
}
