/*
 * Stores a URI and a label as a database entity. Each is read through a delegated property backed
 * by a required string attribute on the companion type.
 */
package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

data class UnresolvedSymbolDialogDataEntity(override val eid: EID) : Entity {
  val uri: String by uriAttr
  val label: String by labelAttr

  companion object : EntityType<UnresolvedSymbolDialogDataEntity>(UnresolvedSymbolDialogDataEntity::class, ::UnresolvedSymbolDialogDataEntity) {
    val uriAttr = requiredValue("uri", String.serializer())
    val labelAttr = requiredValue("label", String.serializer())
  }
}
