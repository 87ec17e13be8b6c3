/*
 * Entity type for a database entity whose only attribute is a required, transient set of language
 * ids; the `supportedLangs` property reads and writes that attribute through the companion's
 * `supportedLangsAttr`.
 */
package fleet.frontend.code.formatter.impl

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.workspace.document.LanguageId

data class FormatterApiSupportedLangsEntity(override val eid: EID) : Entity {
  var supportedLangs : Set<LanguageId> by supportedLangsAttr

  companion object : EntityType<FormatterApiSupportedLangsEntity>(FormatterApiSupportedLangsEntity::class, ::FormatterApiSupportedLangsEntity) {
    val supportedLangsAttr = requiredTransient<Set<LanguageId>>("supportedLangs")
  }
}
