/*
 * Registers an inline completion contributor in the database under a name, keeping the contributor
 * object itself as a transient in-memory attribute.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import kotlinx.serialization.builtins.serializer

internal data class InlineCompletionContributorEntity(override val eid: EID) : Entity {
  companion object :
    EntityType<InlineCompletionContributorEntity>(
      InlineCompletionContributorEntity::class,
      ::InlineCompletionContributorEntity
    ) {
    /**
     * UNIQUE indexing allows at most one entity per name, so names can serve as lookup keys.
     */
    val nameAttr = requiredValue<String>(
      name = "name",
      serializer = String.serializer(),
      Indexing.UNIQUE
    )
    val contributorAttr = requiredTransient<InlineCompletionContributor>(name = "contributor")
  }

  val name by nameAttr
  val contributor by contributorAttr
}
