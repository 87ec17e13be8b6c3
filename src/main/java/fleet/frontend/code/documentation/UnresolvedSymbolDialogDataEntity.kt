package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

data class UnresolvedSymbolDialogDataEntity(override val eid: EID) : Entity {
  val uri: String by UriAttr
  val label: String by LabelAttr

  companion object : EntityType<UnresolvedSymbolDialogDataEntity>(UnresolvedSymbolDialogDataEntity::class, ::UnresolvedSymbolDialogDataEntity) {
    val UriAttr = requiredValue("uri", String.serializer())
    val LabelAttr = requiredValue("label", String.serializer())
  }
}
