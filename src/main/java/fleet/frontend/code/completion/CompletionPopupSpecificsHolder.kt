/*
 * A database entity that pairs a set of language ids with popup specifics.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.workspace.document.LanguageId
import kotlinx.serialization.builtins.SetSerializer

internal data class CompletionPopupSpecificsHolder(
  override val eid: Int,
) : Entity {

  companion object : EntityType<CompletionPopupSpecificsHolder>(CompletionPopupSpecificsHolder::class, ::CompletionPopupSpecificsHolder) {
    /**
     * The language set is a required value written through a set serializer of LanguageId.
     */
    val ApplicableLanguagesAttr = requiredValue("applicableLanguages", SetSerializer(LanguageId.serializer()))
    /**
     * The specifics are a required transient attribute and are given no serializer, so any object
     * can be held here.
     */
    val PopupSpecifisAttr = requiredTransient<CompletionPopupSpecifics>("popupSpecifis")
  }

  val applicableLanguages: Set<LanguageId> by ApplicableLanguagesAttr
  val popupSpecifis: CompletionPopupSpecifics by PopupSpecifisAttr
}
