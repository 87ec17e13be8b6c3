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

/** The address of a file: here its descriptor. */
typealias FileAddress = FileDescriptor

/** Where something stands in the workspace: a range of a file, a symbol, or unknown. */
sealed interface Location {
  object Unknown : Location
}

/**
 * A range of a file, as it was at the document version [timestamp]: [targetRange] is the symbol,
 * [visibleRange] what to show around it.
 */
@Serializable
data class SymbolLocation(val file: FileDescriptor, val targetRange: TextRange, val visibleRange: TextRange? = null, val timestamp: Long = 0) : Location {
  constructor(file: FileDescriptor, targetRange: TextRange, timestamp: Long) : this(file, targetRange, null, timestamp)

  override fun toString(): String = "${targetRange.start}-${targetRange.end}"
}

data class LocationInFile(val file: FileDescriptor, val range: TextRange) : Location

/** The file's name, without its folder. */
val FileDescriptor.name: String get() = path.substringAfterLast('/')

/** An offset of a document, as the backend's services take it. */
typealias SourcePosition = fleet.common.document.SourcePosition
