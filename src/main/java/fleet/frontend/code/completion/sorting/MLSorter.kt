/*
 * Turns a completion session into ML features and logs them once the lookup ends. assignWeights
 * first computes session-level features, then per-item features from three provider groups. It
 * returns a FeedbackSubmitter that keeps those feature lists and the elapsed time in its closure.
 * When a generation finishes, the submitter logs one tree holding context features and analysis
 * values, with one child per item.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.ml.api.feature.Feature
import com.jetbrains.ml.tools.logs.MLLogsTree
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.frontend.code.completion.anonymize
import fleet.frontend.code.completion.boilDownToLong
import fleet.frontend.editor.multiCaret
import fleet.frontend.lang.astAtOffset
import fleet.util.zipWithIndex
import kotlin.time.TimeSource
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalStdlibApi::class)
class MLSorter(
  val langSupport: CompletionFeaturesLangSupport
) : FinalSorter {

  override fun assignWeights(
    completionItems: List<CompletionItemMLView>,
    completionSession: CompletionSessionEntity,
  ): FinalSorter.FeedbackSubmitter {

    // The monotonic mark times only the feature collection below, not the later logging.
    val timestampSortingStarted = TimeSource.Monotonic.markNow()

    val mlContextFeatures = mutableListOf<Feature>()

    val completionSessionMLView = completionSession.toMLView(completionItems.size)

    // runBlocking blocks the calling thread until every provider has returned.
    val mlItemsFeatures: Map<CompletionItemMLView, List<Feature>> = runBlocking {
      // Session features are computed once per call and shared by all items, not per item.
      if (langSupport.metaProvider.getSessionFeatureProviders().isNotEmpty()) {
        mlContextFeatures.addAll(
          langSupport.metaProvider.getSessionFeatureProviders().flatMap { it.provideFeatures(completionSessionMLView) }
        )
      }

      // Items are map keys, so equal items collapse into a single entry and the last one's
      // features are kept.
      return@runBlocking completionItems.zipWithIndex().associate { indexedItem ->
        val mlItemFeatures = mutableListOf<Feature>()

        // Providers get the item with its list index in two wrappers: one alone, one paired with
        // the session view.
        val itemAndEnvironment = DbBoundCompletionItemAndEnvironment(indexedItem.value, indexedItem.index)

        val itemAndSubSession = CompletionItemAndSession(indexedItem.value, indexedItem.index, completionSessionMLView)
        if (langSupport.metaProvider.getItemFeatureProviders().isNotEmpty()) {
          mlItemFeatures.addAll(
            langSupport.metaProvider.getItemFeatureProviders().flatMap { it.provideFeatures(itemAndEnvironment) }
          )
        }
        if (langSupport.metaProvider.getItemAndSessionFeatureProviders().isNotEmpty()) {
          mlItemFeatures.addAll(
            langSupport.metaProvider.getItemAndSessionFeatureProviders().flatMap { it.provideFeatures(itemAndSubSession) }
          )
        }
        indexedItem.value to mlItemFeatures
      }
    }

    // This is captured once, before any feedback, so every generation logs the same duration.
    val timeMsBeforeSelected: Long = timestampSortingStarted.elapsedNow().inWholeMilliseconds

    return object : FinalSorter.FeedbackSubmitter {
      override suspend fun onGenerationFinished(
        item: CompletionItemMLView?,
        generationNumber: Int,
        totalLookupDuration: Long,
      ) {
        // Each item's analysis holds only its UID boiled down to a Long.
        val itemAnalysis = mlItemsFeatures.entries.associate {
          it.key to listOf(CompletionItemAnalysis.ITEM_UID with it.key.itemUID.boilDownToLong())
        }

        val contextAnalysis = buildList {
          add(CompletionLookupAnalysis.TIME_MS_BEFORE_SELECTED with timeMsBeforeSelected)
          add(CompletionLookupAnalysis.GENERATION with generationNumber)
          add(CompletionLookupAnalysis.COMPLETION_SESSION_UID with completionSession.eid.anonymize())
          add(CompletionLookupAnalysis.TOTAL_LOOKUP_DURATION with totalLookupDuration)
          add(CompletionLookupAnalysis.LANGUAGE with langSupport.languageId)
          // The selected item UID is logged only when a non-null item was chosen.
          item?.let { add(CompletionLookupAnalysis.SELECTED_ITEM_UID with it.itemUID.boilDownToLong()) }
        }
        
        // getValue cannot miss here, since itemAnalysis was built from the keys of
        // mlItemsFeatures.
        langSupport.mlLogger.log(
          MLLogsTree(
            mlContextFeatures,
            contextAnalysis,
            itemAnalysis.map { (item, analysis) ->
              MLLogsTree(
                mlItemsFeatures.getValue(item),
                analysis,
              )
            }
          )
        )
      }

      /**
       * Every UID maps to NaN, so this sorter supplies no numeric scores; duplicate UIDs collapse
       * into one key.
       */
      override fun getItemsUIDsWithScores() = completionItems.associate { it.itemUID to Double.NaN }
    }
  }
}

/*
 * Builds the ML-facing snapshot of a completion session: the sub-session's prefix and auto-popup
 * flag, the primary caret offset, the full document text and the AST at that caret.
 */
internal fun CompletionSessionEntity.toMLView(completionItemsCount: Int): CompletionSessionMLView {
  val subSession: CompletionSubSession = assertiveSubSession()
  // The primary caret offset is read twice: once as the stored offset and once to find the AST
  // node.
  return CompletionSessionMLView(subSession.completionPrefix,
                                 subSession.autoPopup,
                                 editor.multiCaret.primaryCaret.offset,
                                 editor.document.text,
                                 editor.document.astAtOffset(editor.multiCaret.primaryCaret.offset),
                                 completionItemsCount)
}
