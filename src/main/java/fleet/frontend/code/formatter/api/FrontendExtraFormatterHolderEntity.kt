/*
 * Stores a registered third-party formatter under its id; the formatter is a transient attribute,
 * while the id is a uniquely indexed value.
 */
package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.common.code.formatter.Formatter
import kotlinx.serialization.builtins.serializer

/**
 * Holds a third party formatter registered under a unique id
 */
data class FrontendExtraFormatterHolderEntity(override val eid: EID) : Entity {
  companion object : EntityType<FrontendExtraFormatterHolderEntity>(
    FrontendExtraFormatterHolderEntity::class, ::FrontendExtraFormatterHolderEntity
  ) {
    internal var formatterAttr = requiredTransient<Formatter>("formatter")
    /**
     * The unique index means each id maps to at most one holder.
     */
    internal var idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
  }
  var formatter: Formatter by formatterAttr

  var id: String by idAttr
}
