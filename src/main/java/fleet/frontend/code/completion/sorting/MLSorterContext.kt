/*
 * Keeps each completion generation's ML ranking result and reports selection feedback to all of
 * them once the session ends. `assignWeights` ranks items through `FinalSorter` and stores the
 * result under the current generation number. `increaseGeneration` moves later rankings to a new
 * key. Either `commitSelectedItem` or `commitNoItemIfNotCommitedBefore` finishes the session. The
 * shared `AtomicBoolean` lets only the first of them report.
 */
package fleet.frontend.code.completion.sorting

import fleet.frontend.code.completion.CompletionSessionEntity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.TimeSource

internal class MLSorterContext(
  private val sorter: FinalSorter,
  private val completionSession: CompletionSessionEntity
) {
  /**
   * A concurrent map keyed by generation number. A second ranking in the same generation
   * overwrites the first, so only the latest ranking per generation gets feedback.
   */
  private val analysisPerGeneration: MutableMap<Int, FinalSorter.FeedbackSubmitter> = ConcurrentHashMap()
  private val currentGenerationNumber: AtomicInteger = AtomicInteger()

  private val hasCommited = AtomicBoolean()

  fun assignWeights(completionItems: List<CompletionItemMLView>): FinalSorter.RankingResult {
    return sorter.assignWeights(completionItems, completionSession).also {
      // The ranking result is stored as the generation's feedback submitter.
      analysisPerGeneration[currentGenerationNumber.get()] = it
    }
  }

  fun increaseGeneration() {
    currentGenerationNumber.incrementAndGet()
  }

  private val createdTime = TimeSource.Monotonic.markNow()

  suspend fun commitSelectedItem(item: CompletionItemMLView) {
    // Committing is one-shot: a repeated call throws `IllegalStateException` via `error`.
    if (!hasCommited.compareAndSet(false, true)) {
      error("trying to commit selected item again, this is prohibited")
    }
    val lastGeneration = currentGenerationNumber.get()
    val totalDuration = createdTime.elapsedNow().inWholeMilliseconds
    // Only the last generation's submitter receives the item. With generations 0, 1 and 2,
    // generations 0 and 1 get null and 2 gets the item. All get the same duration, measured from
    // this context's creation.
    analysisPerGeneration.forEach { (generationNumber, feedbackSubmitter) ->
      feedbackSubmitter.onGenerationFinished(if (generationNumber == lastGeneration) { item } else null,
                                             generationNumber,
                                             totalDuration)
    }
  }

  suspend fun commitNoItemIfNotCommitedBefore() {
    // Unlike `commitSelectedItem`, this returns quietly after an earlier commit, so it can be
    // called unconditionally when the session closes.
    if (!hasCommited.compareAndSet(false, true)) {
      return
    }
    val totalDuration = createdTime.elapsedNow().inWholeMilliseconds
    analysisPerGeneration.forEach { (generationNumber, feedbackSubmitter) ->
      feedbackSubmitter.onGenerationFinished(null, generationNumber, totalDuration)
    }
  }
}
