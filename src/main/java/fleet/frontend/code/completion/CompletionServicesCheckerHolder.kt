/*
 * Wraps a CompletionServicesChecker in an entity so the checker can be found through the entity
 * store, held as a required transient value.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class CompletionServicesCheckerHolder(override val eid: EID) : Entity {
  val checker: CompletionServicesChecker by CheckerAttr

  companion object : EntityType<CompletionServicesCheckerHolder>(CompletionServicesCheckerHolder::class, ::CompletionServicesCheckerHolder) {
    val CheckerAttr = requiredTransient<CompletionServicesChecker>("checker")
  }
}
