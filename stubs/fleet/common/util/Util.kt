/* Stand-in for the host's shared utilities (fleet.common.util): moving a location onto the current version of its document. */
package fleet.common.util

import andel.operation.Sticky
import andel.operation.transformOnto
import com.jetbrains.rhizomedb.entity
import fleet.api.SymbolLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp

/** The location moved through the edits made to its document since its version; unchanged when the document is not open. */
fun SymbolLocation.rebase(): SymbolLocation {
  val document = entity(DocumentEntity.UidAttr, file.path) as DocumentEntity? ?: return this
  if (document.timestamp == timestamp) return this
  return SymbolLocation(file, targetRange.transformOnto(document.editLog.since(timestamp), Sticky.RIGHT), document.timestamp)
}
