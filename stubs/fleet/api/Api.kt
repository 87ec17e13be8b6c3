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

/** Where something stands: a range of a file, or unknown. */
sealed interface Location {
  object Unknown : Location
}

data class LocationInFile(val file: FileDescriptor, val range: TextRange) : Location
