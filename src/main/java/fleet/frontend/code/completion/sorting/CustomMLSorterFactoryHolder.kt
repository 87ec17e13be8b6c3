/*
 * Keeps a sorter factory as a rhizomedb entity, so a custom FinalSorter can be found in the
 * database and built when needed.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class CustomMLSorterFactoryHolder(override val eid: EID) : Entity {
  companion object : EntityType<CustomMLSorterFactoryHolder>(CustomMLSorterFactoryHolder::class, ::CustomMLSorterFactoryHolder) {
    val FactoryAttr = requiredTransient<() -> FinalSorter>("factory")
  }

  /**
   * Reading this returns the lambda itself; a sorter is built only when the lambda is invoked.
   */
  val factory: () -> FinalSorter by FactoryAttr
}
