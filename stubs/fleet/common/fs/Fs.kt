/* Stand-in for the host's project file system (fleet.common.fs): the project's root folder and the services for it. */
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import fleet.common.topology.Service
import fleet.common.topology.ServiceKey
import fleet.common.topology.Services
import kotlinx.serialization.builtins.serializer

/** The root folder of the project, shared by its clients. */
data class SharedProjectRootEntity(override val eid: EID) : Entity {
  val path: String by PathAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val PathAttr = requiredValue("path", String.serializer())
  }
}

fun <T> projectServices(key: ServiceKey<T>, root: SharedProjectRootEntity): Iterable<Service<T>> =
  if (root.exists()) Services.of(key) else emptyList()
