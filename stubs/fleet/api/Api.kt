/* Stand-in for the host's shared protocol types (fleet.api): file descriptors and source ranges. */
package fleet.api

import andel.text.TextRange
import kotlinx.serialization.Serializable
/** Where a document lives. */
interface DocumentLocation {
  val file: FileDescriptor
  /** The file's address (the same file). */
  val fileAddress: FileDescriptor get() = file
}

@Serializable
data class FileDescriptor(val path: String) : DocumentLocation {
  override val file: FileDescriptor get() = this
  override fun toString(): String = path
}

data class SourceRange(val file: FileDescriptor, val range: TextRange)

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

/** A path as its segments. */
data class FsPath(val segments: List<String>) {
  val name: String get() = segments.lastOrNull() ?: ""

  fun parent(): FsPath? = if (segments.isEmpty()) null else FsPath(segments.dropLast(1))

  fun joinToString(): String = "/" + segments.joinToString("/")

  override fun toString(): String = joinToString()
}

/** Where a file or directory lives. */
data class FileAddress(val path: FsPath) {
  override fun toString(): String = path.toString()

  companion object {
    fun of(path: String): FileAddress = FileAddress(FsPath(path.split('/').filter { it.isNotEmpty() }))
  }
}

val FileAddress.name: String get() = path.name

/** The file's name, without its folder. */
val FileDescriptor.name: String get() = path.substringAfterLast('/')

/** A path as the protocol passes it. */
typealias ProtocolPath = String

/** An offset of a document as the protocol passes it: the frontend's position, with its file and version. */
typealias SourcePosition = fleet.common.document.SourcePosition
