/*
 * Suspends while it passes the file list and target address unchanged to the service's
 * collectMoveSideEffects, then returns the resulting GlobalDiff.
 */
package fleet.frontend.code.rename

import fleet.api.FileAddress
import fleet.api.codeinsight.GlobalDiff
import fleet.common.topology.Service
import fleet.protocol.code.rename.FileRenameMoveApi

suspend fun computeMoveSideEffect(service: Service<FileRenameMoveApi>,
                                  fileAddress: List<FileAddress>,
                                  targetAddress: FileAddress): GlobalDiff {
  return service.api.collectMoveSideEffects(fileAddress, targetAddress)
}
