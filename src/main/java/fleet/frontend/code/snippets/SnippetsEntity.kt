/*
 * Stores a list of prefixed snippets as a database entity tied to a required language id, and
 * exposes that list through the snippets property delegated to SnippetsAttr.
 */
package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.api.workspace.document.LanguageId

import kotlinx.serialization.builtins.ListSerializer

internal data class SnippetsEntity(override val eid: Int) : Entity {
  val snippets: List<SnippetWithPrefix> by SnippetsAttr

  companion object : EntityType<SnippetsEntity>(SnippetsEntity::class, ::SnippetsEntity) {
    /**
     * The language id is indexed so that snippet entities can be looked up by language.
     */
    val LanguageIdAttr = requiredValue("languageId", LanguageId.serializer(), Indexing.INDEXED)

    val SnippetsAttr = requiredValue("snippets", ListSerializer(SnippetWithPrefix.serializer()))
  }
}
