/*
 * Suspends while it passes one file and its new name to the service's collectRenameSideEffects,
 * then returns the resulting GlobalDiff.
 */
package fleet.frontend.code.rename

import fleet.api.FileAddress
import fleet.api.codeinsight.GlobalDiff
import fleet.common.topology.Service
import fleet.protocol.code.rename.FileRenameMoveApi

suspend fun computeRenameSideEffect(service: Service<FileRenameMoveApi>,
                                    file: FileAddress,
                                    newName: String): GlobalDiff {
  return service.api.collectRenameSideEffects(file, newName)
}
