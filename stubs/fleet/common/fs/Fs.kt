/* Stand-in for the host's workspace file system (fleet.common.fs): the workspace's root directories and paths relative to them. */
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity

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
