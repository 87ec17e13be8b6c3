/*
 * Stateless function object that maps a shared project root to the FileRenameMoveApi services that
 * projectServices returns for that root.
 */
package fleet.frontend.code.rename

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.projectServices
import fleet.common.topology.Service
import fleet.protocol.code.rename.FileRenameMoveApi

object FindRenameMoveServiceLookup : (SharedProjectRootEntity) -> Iterable<Service<FileRenameMoveApi>> {
  override fun invoke(projectRoot: SharedProjectRootEntity): Iterable<Service<FileRenameMoveApi>> {
    return projectServices(FileRenameMoveApi, projectRoot)
  }
}
