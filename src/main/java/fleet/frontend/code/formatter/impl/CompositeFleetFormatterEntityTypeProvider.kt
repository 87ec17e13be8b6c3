/*
 * Registers the entity types used for fleet formatter lookup, including the per-language formatter
 * holder, with the entity database.
 */
package fleet.frontend.code.formatter.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object CompositeFleetFormatterEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(
      FormatterApiSupportedLangsEntity,
      BoringFormatterHolderEntity
    )
  }
}
