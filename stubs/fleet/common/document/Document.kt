/* Stand-in for the host's documents (fleet.common.document): locations and positions in a document, and the entities that belong to one. */
package fleet.common.document

import andel.text.TextRange
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.api.FileDescriptor

/** The range that [range] gives, in the current version of [document]. */
fun SymbolLocation(document: DocumentEntity, range: () -> TextRange): fleet.api.SymbolLocation =
  fleet.api.SymbolLocation(document.file, range(), document.timestamp)

/** An offset of a file, in the current version of its document. */
data class SourcePosition(val file: FileDescriptor, val offset: Long, val timestamp: Long) {
  constructor(document: DocumentEntity, offset: Long) : this(document.file, offset, document.timestamp)
}

/** An entity that belongs to a document and goes with it. */
interface DocumentComponentEntity : Entity {
  val document: DocumentEntity get() = this[documentAttr]

  companion object : Mixin<DocumentComponentEntity>(DocumentComponentEntity::class) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}
