/* Stand-in for the host's rename protocol (fleet.protocol.code.rename): what the language backend answers for a rename. */
package fleet.protocol.code.rename

import fleet.api.FileAddress
import fleet.api.SymbolLocation
import fleet.api.codeinsight.GlobalDiff
import fleet.common.topology.ServiceKey
import fleet.protocol.code.navigation.Usage
import kotlinx.coroutines.flow.Flow

/** The symbol to rename: its [name] and its declaration. */
data class RenameTarget(val name: String, val declaration: Usage)

/** Renaming symbols. */
interface RenameApi {
  /** The symbol at [location] that can be renamed, or null. */
  suspend fun findRenameTarget(location: SymbolLocation): RenameTarget?

  /** The occurrences of the target, its declaration among them. */
  fun usages(target: RenameTarget): Flow<Usage>

  /** The edits that rename the target and its usages to [newName]. */
  suspend fun computeRename(target: RenameTarget, newName: String): GlobalDiff

  companion object : ServiceKey<RenameApi>
}

/** What renaming or moving files changes in the other files. */
interface FileRenameMoveApi {
  suspend fun collectRenameSideEffects(file: FileAddress, newName: String): GlobalDiff
  suspend fun collectMoveSideEffects(files: List<FileAddress>, target: FileAddress): GlobalDiff

  companion object : ServiceKey<FileRenameMoveApi>
}
