/*
 * Ties ML sorting of completion to languages: plugins register feature support per language and at
 * most one custom final-sorter factory. Each completion session gets at most one sorter context,
 * kept in a holder entity found by the session. A document supports ML sorting only with a
 * registered support for its language and at most one syntax tree.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.workspace.document.LanguageId
import fleet.common.document.DocumentEntity
import fleet.common.document.getLanguageId
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.lang.getAsts
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.registerMLSortingLangSupport(languageId: LanguageId, langSupport: CompletionFeaturesLangSupport) {
  MLCompletionFeaturesLangSupportHolderEntity.new {
    it[MLCompletionFeaturesLangSupportHolderEntity.LangSupportAttr] = langSupport
    it[MLCompletionFeaturesLangSupportHolderEntity.LanguageAttr] = languageId
  }
}

fun DocumentEntity.completionSupportsMLSorting(): Boolean {
  return mlCompletionFeaturesLangSupport() != null
}

private fun DocumentEntity.mlCompletionFeaturesLangSupport(): CompletionFeaturesLangSupport? {
  // More than one AST means no support; a null or single AST passes.
  if (getAsts().let { asts -> asts != null && asts.size > 1 }) return null

  val languageId = getLanguageId() ?: return null
  return MLCompletionFeaturesLangSupportHolderEntity.LanguageAttr.entity(languageId)?.featuresLangSupport
}

internal fun CompletionSessionEntity.getExistingMLSortingContext(): MLSorterContext? {
  return MLSortingContextHolder.CompletionSessionAttr.entity(this)?.context
}

internal fun ChangeScope.getOrCreateMLSortingContext(completionSession: CompletionSessionEntity): MLSorterContext? {
  val existingContext = completionSession.getExistingMLSortingContext()
  // Reusing the session's context means the sorter is made once per session.
  if (existingContext != null) return existingContext

  val langSupport = completionSession.document.mlCompletionFeaturesLangSupport() ?: return null

  // A registered custom factory wins over MLSorter; only the first holder is read.
  val holder = CustomMLSorterFactoryHolder.all().firstOrNull()
  val sorter = holder?.factory?.invoke() ?: MLSorter(langSupport)
  val context = MLSorterContext(sorter, completionSession)
  return MLSortingContextHolder.new {
    it[MLSortingContextHolder.ContextAttr] = context
    it[MLSortingContextHolder.CompletionSessionAttr] = completionSession
  }?.context
}

/**
 * Sets a custom factory for final sorters. Will fail if multiple sorters were registered.
 */
fun ContributionScope.customSorterFactory(factory: () -> FinalSorter) {
  // Throws IllegalArgumentException when a factory is already registered.
  require(CustomMLSorterFactoryHolder.all().isEmpty())
  CustomMLSorterFactoryHolder.new {
    it[CustomMLSorterFactoryHolder.FactoryAttr] = factory
  }
}
