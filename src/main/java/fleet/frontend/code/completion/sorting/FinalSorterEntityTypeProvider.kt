/*
 * Registers the three sorting entity types with rhizomedb through EntityTypeProvider.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object FinalSorterEntityTypeProvider : EntityTypeProvider {
  /**
   * A getter, so every read builds a fresh list of the companion entity types.
   */
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      MLCompletionFeaturesLangSupportHolderEntity,
      MLSortingContextHolder,
      CustomMLSorterFactoryHolder,
    )
}
