/*
 * Registers the FrontendExtraFormatterHolderEntity type so that third-party formatter
 * registrations can be stored.
 */
package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Contributes frontend side specific entity type
 */
object FrontendContributeFormatterEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(FrontendExtraFormatterHolderEntity)
}
