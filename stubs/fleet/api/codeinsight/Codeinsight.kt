/* Stand-in for the host's code-insight protocol types (fleet.api.codeinsight): edits across files. */
package fleet.api.codeinsight

import fleet.api.FileAddress
import fleet.api.workspace.document.VersionedOperation

/** Edits of several files, each against the version it was computed on. */
data class GlobalDiff(val edits: Map<FileAddress, VersionedOperation>)

/** An icon as the protocol names it: a named one, or a colour swatch given as CSS. */
sealed class ProtocolIcon {
  data class Named(val id: String) : ProtocolIcon()
  data class Color(val color: String) : ProtocolIcon()
}
