/* Stand-in for the host's shared file helpers (fleet.common.util): the file a location stands in. */
package fleet.common.util

import andel.operation.Sticky
import andel.operation.transformOnto
import com.jetbrains.rhizomedb.entity
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.api.SymbolLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp
/** A path of the file system; [name] is its last segment. */
data class FsPath(val value: String) {
  val name: String get() = value.substringAfterLast('/')
}

data class FileAddress(val descriptor: FileDescriptor) {
  val path: FsPath get() = FsPath(descriptor.path)
}

fun getFileAddress(location: LocationInFile): FileAddress = FileAddress(location.file)

/** The file or directory of [location], null where it is unknown. */
fun getFileOrDirectory(location: Location): FileAddress? = (location as? LocationInFile)?.let(::getFileAddress)

/** The position moved through the edits made to its document since it was taken; at an insert on it, [sticky] says where it goes. */
fun fleet.common.document.SourcePosition.rebase(sticky: Sticky): fleet.common.document.SourcePosition =
  if (document.timestamp == timestamp) this
  else fleet.common.document.SourcePosition(document, transformOnto(offset, document.editLog.since(timestamp), sticky))

/** The location moved through the edits made to its document since its version; unchanged when the document is not open. */
fun SymbolLocation.rebase(): SymbolLocation {
  val document = entity(DocumentEntity.UidAttr, file.path) as DocumentEntity? ?: return this
  if (document.timestamp == timestamp) return this
  return SymbolLocation(file, targetRange.transformOnto(document.editLog.since(timestamp), Sticky.RIGHT), document.timestamp)
}
