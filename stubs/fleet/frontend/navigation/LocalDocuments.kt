/*
 * Stand-in for the host's local documents (fleet.frontend.navigation): a document that only the
 * frontend has, with no file behind it (the text of a preview), owned by the editor that shows it.
 */
package fleet.frontend.navigation

import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileDescriptor
import fleet.api.workspace.DocumentLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentEntity.Companion.newDocument
import fleet.common.document.EditorEntity
import java.util.concurrent.atomic.AtomicLong

/** A local document: where its text comes from, if anywhere; it goes with the editor made for it (and goes when the document does). */
data class LocalDocumentEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr
  val location: DocumentLocation? by LocationAttr

  companion object : EntityType<LocalDocumentEntity>(LocalDocumentEntity::class, ::LocalDocumentEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE)
    val EditorAttr = optionalRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    val LocationAttr = optionalTransient<DocumentLocation>("location")
  }
}

private val localDocuments = AtomicLong(1)

/** A read-only document of [text] that no file holds; [location] is the file that it shows, if any. */
fun ChangeScope.createLocalDocument(text: Text, location: DocumentLocation? = null): DocumentEntity {
  val document = newDocument(FileDescriptor("local:${localDocuments.getAndIncrement()}"), text.toString(), writable = false)
  new(LocalDocumentEntity) {
    it[LocalDocumentEntity.DocumentAttr] = document
    it[LocalDocumentEntity.LocationAttr] = location
  }
  return document
}
