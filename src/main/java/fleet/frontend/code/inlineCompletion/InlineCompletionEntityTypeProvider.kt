package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object InlineCompletionEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<out Entity>>
    get() = listOf(
      InlineCompletionRequestEntity,
      InlineCompletionEntity,
      InlineCompletionSuppressorEntity,
      InlineCompletionToolbarEntity,
      InlineCompletionContributorEntity,
    )
}
