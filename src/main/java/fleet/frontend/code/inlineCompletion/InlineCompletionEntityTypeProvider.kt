package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object InlineCompletionEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<out Entity>> {
    return listOf(
      InlineCompletionRequestEntity,
      InlineCompletionEntity,
      InlineCompletionSuppressorEntity,
    )
  }
}
