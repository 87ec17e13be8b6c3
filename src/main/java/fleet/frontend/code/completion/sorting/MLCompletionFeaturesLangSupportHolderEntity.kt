/*
 * Stores one CompletionFeaturesLangSupport per LanguageId as a database entity, so ML completion
 * code can find the feature support for a language. The language attribute is a uniquely indexed
 * serialized value, while the support object is kept as a transient attribute.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.api.workspace.document.LanguageId

/**
 * Keeps reference to features langSupport for a corresponding [LanguageId]
 */
data class MLCompletionFeaturesLangSupportHolderEntity(override val eid: Int) : Entity {
  val featuresLangSupport : CompletionFeaturesLangSupport by LangSupportAttr
  val language: LanguageId by LanguageAttr

  companion object : EntityType<MLCompletionFeaturesLangSupportHolderEntity>(MLCompletionFeaturesLangSupportHolderEntity::class, ::MLCompletionFeaturesLangSupportHolderEntity) {
    val LangSupportAttr = requiredTransient<CompletionFeaturesLangSupport>("featuresLangSupport")
    /**
     * UNIQUE indexing means two holder entities can never share the same LanguageId.
     */
    val LanguageAttr = requiredValue("language", LanguageId.serializer(), Indexing.UNIQUE)
  }
}
