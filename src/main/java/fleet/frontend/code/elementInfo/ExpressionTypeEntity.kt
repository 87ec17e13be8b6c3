package fleet.frontend.code.elementInfo

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.LocalRangeMarker
import kotlinx.serialization.builtins.serializer

data class ExpressionTypeEntity(override val eid: EID) : Entity {
  val range: LocalRangeMarker by RangeAttr
  val presentation: String by PresentationAttr

  companion object : EntityType<ExpressionTypeEntity>(ExpressionTypeEntity::class, ::ExpressionTypeEntity) {
    val RangeAttr = requiredRef<LocalRangeMarker>("range", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    val PresentationAttr = requiredValue("presentation", String.serializer())
  }
}
