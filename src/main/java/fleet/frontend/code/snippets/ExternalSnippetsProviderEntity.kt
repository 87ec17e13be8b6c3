/*
 * Database entity whose only attribute holds an ExternalSnippetsProvider object, identified by the
 * entity id.
 */
package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

internal data class ExternalSnippetsProviderEntity(override val eid: Int) : Entity {
  val provider: ExternalSnippetsProvider by ProviderAttr

  companion object: EntityType<ExternalSnippetsProviderEntity>(ExternalSnippetsProviderEntity::class, ::ExternalSnippetsProviderEntity) {
    /**
     * Declared required, so each entity of this type must carry a provider; declared transient.
     */
    val ProviderAttr = requiredTransient<ExternalSnippetsProvider>("provider")
  }
}
