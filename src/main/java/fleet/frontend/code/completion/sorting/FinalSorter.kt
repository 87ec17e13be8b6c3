/*
 * Defines the final ML ranking contract: assignWeights scores a session's items and returns an
 * object that exposes scores keyed by item UID and later takes feedback on the outcome.
 */
package fleet.frontend.code.completion.sorting

import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.util.UID

interface FinalSorter {
  fun assignWeights(
    completionItems: List<CompletionItemMLView>, completionSession: CompletionSessionEntity,
  ): FinalSorter.FeedbackSubmitter

  interface FeedbackSubmitter : FinalSorter.RankingResult {
    suspend fun onGenerationFinished(item: CompletionItemMLView?, generationNumber: Int, totalLookupDuration: Long)
  }

  interface RankingResult {
    fun getItemsUIDsWithScores(): Map<UID, Double>
  }
}
