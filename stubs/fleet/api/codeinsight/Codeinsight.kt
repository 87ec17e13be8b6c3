/* Stand-in for the host's code-insight protocol types (fleet.api.codeinsight): edits across files. */
package fleet.api.codeinsight

import fleet.api.FileAddress
import fleet.api.workspace.document.VersionedOperation

/** Edits of several files, each against the version it was computed on. */
data class GlobalDiff(val edits: Map<FileAddress, VersionedOperation>)
