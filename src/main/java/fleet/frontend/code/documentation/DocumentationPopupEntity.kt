/*
 * Defines a concrete popup entity type, built from an eid, that carries BaseDocEntity's
 * attributes.
 */
package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.EntityType

data class DocumentationPopupEntity(override val eid: Int) : BaseDocEntity {
  companion object : EntityType<DocumentationPopupEntity>(DocumentationPopupEntity::class, ::DocumentationPopupEntity, BaseDocEntity)
}
