/*
 * Stores one range formatter per language in the entity database. The language attribute has a
 * unique index, so a lookup by language returns at most one holder.
 */
package fleet.frontend.code.formatter.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.api.workspace.document.LanguageId
import fleet.common.code.formatter.RangeFormatter

data class BoringFormatterHolderEntity(override val eid: EID) : Entity {
  var formatter: RangeFormatter by formatterAttr
  var supportedLang: LanguageId by supportedLangAttr

  companion object : EntityType<BoringFormatterHolderEntity>(BoringFormatterHolderEntity::class, ::BoringFormatterHolderEntity) {
    /**
     * The formatter attribute is declared as transient and takes no serializer, unlike the
     * language attribute below.
     */
    val formatterAttr = requiredTransient<RangeFormatter>("formatter")
    val supportedLangAttr = requiredValue("supportedLangs", LanguageId.serializer(), Indexing.UNIQUE)
  }
}
