/* Stand-in for the host's document components and local anchors (fleet.common.document). */
package fleet.common.document

import andel.editor.DocumentComponent
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.get

/** An anchor of a document in this frontend: an offset that moves with the edits. */
typealias LocalAnchor = AnchorEntity

/** An entity that belongs to a document; once committed, the host calls [asComponent] and the component's onCommit. */
interface DocumentComponentEntity : RetractableEntity {
  val document: DocumentEntity get() = this[documentAttr]

  fun asComponent(changeScope: ChangeScope): DocumentComponent = object : DocumentComponent {}

  companion object : Mixin<DocumentComponentEntity>(DocumentComponentEntity::class) {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}

/** The undo group of a snippet's placement. */
object SnippetPlacementUndoGroupKey : andel.undo.UndoGroupKey {
  override fun toAttributes(): andel.undo.UndoGroupAttributes =
    andel.undo.UndoGroupAttributes(this).with(andel.undo.UndoGroupAttributes.description, "Insert snippet")
}

/** The document's undo log as [user] made it: every group, undos included, in order. */
fun DocumentEntity.getUndoLog(user: fleet.common.user.UserEntity): List<andel.undo.CustomIndexedValue<andel.undo.UndoGroupReference, andel.undo.DocumentUndoGroup>> =
  this[DocumentEntity.UndoLogAttr] ?: emptyList()
