/* Stand-in for the host's project file system (fleet.common.fs): the project's root folder and the services for it. */
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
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

/** A root directory of the workspace. */
data class WorkspaceRootEntity(override val eid: EID) : Entity {
  val dirAddress: FileAddress by DirAddressAttr

  companion object : EntityType<WorkspaceRootEntity>(WorkspaceRootEntity::class, ::WorkspaceRootEntity) {
    val DirAddressAttr = requiredTransient<FileAddress>("dirAddress")
  }
}

private fun rootOf(path: String): WorkspaceRootEntity? =
  WorkspaceRootEntity.all().firstOrNull { path.startsWith(it.dirAddress.toString().trimEnd('/') + "/") }

/** The root that holds the document's file, if any does. */
fun findWorkspaceRootEntity(document: DocumentEntity): WorkspaceRootEntity? = rootOf(document.file.path)

/** The address relative to its workspace root; the whole path outside the workspace. */
fun trimFileAddress(fileAddress: FileAddress): String {
  val path = fileAddress.toString()
  return rootOf(path)?.let { path.removePrefix(it.dirAddress.toString().trimEnd('/') + "/") } ?: path
}
