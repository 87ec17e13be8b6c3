/* Stand-in for the host's daemon protocol (fleet.protocol.code.daemon): what applying a fix does. */
package fleet.protocol.code.daemon

import fleet.api.FileDescriptor
import fleet.api.workspace.document.VersionedOperation

interface DaemonApi {
  /** The result of a fix or a refactoring: the actions that apply it. */
  data class QuickFixResponse(val actions: List<QuickFixAction>)

  sealed interface QuickFixAction

  /** An edit of the file's document, made against the version the operation names. */
  data class DocumentEdit(val file: FileDescriptor, val operation: VersionedOperation) : QuickFixAction
}
