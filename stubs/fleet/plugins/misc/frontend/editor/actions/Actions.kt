/* Stand-in for the host's trailing-whitespace trimming (fleet.plugins.misc.frontend.editor.actions): an entity that names lines for the trimming to skip. */
package fleet.plugins.misc.frontend.editor.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/** While it exists, the lines that its owner marks are not trimmed. */
data class IgnoredLinesForTrimProviderEntity(override val eid: EID) : Entity {
  companion object : EntityType<IgnoredLinesForTrimProviderEntity>(IgnoredLinesForTrimProviderEntity::class, ::IgnoredLinesForTrimProviderEntity)
}
