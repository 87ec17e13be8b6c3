/* Stand-in for the host's document components and local anchors (fleet.common.document). */
package fleet.common.document

import andel.editor.DocumentComponent
import andel.text.TextRange
import andel.undo.UndoGroupKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.get
import fleet.api.DocumentLocation
import fleet.api.FileDescriptor
/** An anchor of a document in this frontend: an offset that moves with the edits. */
typealias LocalAnchor = AnchorEntity

/** A range marker of a document in this frontend: a range that moves with the edits. */
typealias LocalRangeMarker = RangeMarkerEntity

/** An entity that belongs to a document; once committed, the host calls [asComponent] and the component's onCommit. */
interface DocumentComponentEntity : RetractableEntity {
  val document: DocumentEntity get() = this[documentAttr]

  fun asComponent(changeScope: ChangeScope): DocumentComponent = object : DocumentComponent {}

  companion object : Mixin<DocumentComponentEntity>(DocumentComponentEntity::class) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
    @get:JvmName("documentAttrAlias") val DocumentAttr get() = documentAttr
  }
}

/** The undo group of one step of a refactoring session; undoing it undoes the session's step in every document. */
data class RefactoringUndoGroupKey(val sessionId: String, val name: String) : UndoGroupKey

/** Closes a rename session: its [undoItems] become one undo group. */
data class RenameEndUndoGroupKey(val sessionId: String, val undoItems: List<UndoGroup>) : UndoGroupKey

val RangeMarkerEntity.textRange: andel.text.TextRange get() = range

/** An offset of a document, as the backend's services take it, with the file and version it was taken at. */
data class SourcePosition(val document: DocumentEntity, val offset: Long) {
  val file: FileDescriptor = document.file
  val timestamp: Long = document.timestamp
}

/** How the language backend knows a document: [location] is null where it does not. */
data class DocumentCodeProfile(val location: DocumentLocation?)

/** Every document opened from a file is known to the backend under that file. */
fun getDocumentCodeProfile(document: DocumentEntity): DocumentCodeProfile? =
  DocumentCodeProfile(document.documentFile?.fileAddress)

val DocumentEntity.documentCodeProfile: DocumentCodeProfile? @JvmName("codeProfileOf") get() = getDocumentCodeProfile(this)

/** The range that [range] gives, in the current version of [document]. */
fun SymbolLocation(document: DocumentEntity, range: () -> TextRange): fleet.api.SymbolLocation =
  fleet.api.SymbolLocation(document.file, range(), document.timestamp)

/** The undo group of edits that the frontend and the backend make together. */
open class BackendUndoGroupKey : UndoGroupKey {
  override fun toAttributes(): andel.undo.UndoGroupAttributes = andel.undo.UndoGroupAttributes(this)
}

/** The undo group of a snippet's placement. */
object SnippetPlacementUndoGroupKey : andel.undo.UndoGroupKey {
  override fun toAttributes(): andel.undo.UndoGroupAttributes =
    andel.undo.UndoGroupAttributes(this).with(andel.undo.UndoGroupAttributes.description, "Insert snippet")
}

/** The document's undo log as [user] made it: every group, undos included, in order. */
fun DocumentEntity.getUndoLog(user: fleet.common.user.UserEntity): List<andel.undo.CustomIndexedValue<andel.undo.UndoGroupReference, andel.undo.DocumentUndoGroup>> =
  this[DocumentEntity.UndoLogAttr] ?: emptyList()

/** A marker of the range [start, end) of [document]. */
fun ChangeScope.createRangeMarker(document: DocumentEntity, start: Long, end: Long): RangeMarkerEntity =
  createRangeMarker(document, TextRange(start, end))
