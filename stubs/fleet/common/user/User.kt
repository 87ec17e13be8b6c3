/* Stand-in for the host's user entity (fleet.common.user): the person working in the editors. */
package fleet.common.user

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

data class UserEntity(override val eid: EID) : Entity {
  val name: String by NameAttr

  companion object : EntityType<UserEntity>(UserEntity::class, ::UserEntity) {
    val NameAttr = requiredValue("name", String.serializer())
  }
}
