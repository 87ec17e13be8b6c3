/* Stand-in for the host's shared protocol types (fleet.api): file descriptors and source ranges. */
package fleet.api

import andel.text.TextRange
import kotlinx.serialization.Serializable

/** Where a document lives. */
interface DocumentLocation {
  val file: FileDescriptor
}

@Serializable
data class FileDescriptor(val path: String) : DocumentLocation {
  override val file: FileDescriptor get() = this
  override fun toString(): String = path
}

data class SourceRange(val file: FileDescriptor, val range: TextRange)

/** A place in the workspace. */
interface Location

/** A range of a file as it was at the document version [timestamp]. */
@Serializable
data class SymbolLocation(val file: FileDescriptor, val targetRange: TextRange, val timestamp: Long) : Location {
  override fun toString(): String = "${targetRange.start}-${targetRange.end}"
}
