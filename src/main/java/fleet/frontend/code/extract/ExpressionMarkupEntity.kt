/*
 * Registers an entity type that extends DocumentMarkupEntity, built from an entity id and adding
 * no fields of its own.
 */
package fleet.frontend.code.extract

import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.document.DocumentMarkupEntity

data class ExpressionMarkupEntity(override val eid: Int) : DocumentMarkupEntity {
  companion object : EntityType<ExpressionMarkupEntity>(ExpressionMarkupEntity::class, { ExpressionMarkupEntity(it) }, DocumentMarkupEntity)
}
