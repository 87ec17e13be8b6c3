/*
 * Declares the frontend's document markup entity, identified solely by its database EID.
 */
package fleet.frontend.code

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.document.DocumentMarkupEntity

data class DocumentFrontendMarkupEntity(override val eid: EID) : DocumentMarkupEntity {
  /**
   * Builds entities from an EID and lists DocumentMarkupEntity as its parent type.
   */
  companion object : EntityType<DocumentFrontendMarkupEntity>(DocumentFrontendMarkupEntity::class, ::DocumentFrontendMarkupEntity, DocumentMarkupEntity)
}
