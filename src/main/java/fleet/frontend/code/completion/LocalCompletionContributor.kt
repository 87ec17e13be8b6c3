/*
 * What other plugins contribute to completion: local contributors that answer before the
 * completion services, and checkers of the services that a document has.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.topology.Service
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.LocalCompletionResponse
import kotlinx.serialization.builtins.serializer

/** Completes in the frontend; null where it has nothing for the place. */
interface LocalCompletionContributor {
  suspend fun collectCompletionItems(editorEntity: EditorEntity, localOffsetAnchor: LocalAnchor, autoPopup: Boolean): LocalCompletionResponse?
}

/** A contributor registered under its name. */
data class LocalCompletionContributorHolder(override val eid: EID) : Entity {
  val identifier: String by identifierAttr
  val contributor: LocalCompletionContributor by contributorAttr

  companion object : EntityType<LocalCompletionContributorHolder>(LocalCompletionContributorHolder::class, ::LocalCompletionContributorHolder) {
    val identifierAttr = requiredValue("identifier", String.serializer())
    val contributorAttr = requiredTransient<LocalCompletionContributor>("contributor")
  }
}

/** Checks the completion services that a document has before they are asked; it throws where they are wrong. */
interface CompletionServicesChecker {
  fun assertAllFine(services: Set<Service<CompletionApi>>)
}
