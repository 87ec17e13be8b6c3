/*
 * Holds the log field that records a completion item's anonymized uid.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.ml.api.logs.LongEventField

object CompletionItemAnalysis {
  val ITEM_UID: LongEventField = LongEventField("item_uid") {
    "Anonymized uid of completion item."
  }
}
