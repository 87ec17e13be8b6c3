/*
 * Snapshot of a completion item for ML ranking: its uid, prefix length, lookup text, prefix
 * matcher and backend features, which may be null.
 */
package fleet.frontend.code.completion.sorting

import fleet.compose.theme.text.TextMatching
import fleet.protocol.code.completion.BackendMLFeatures
import fleet.util.UID

data class CompletionItemMLView(
  val itemUID: UID,
  val prefixLength: Int,
  val lookupString: String,
  val prefixMatcher: TextMatching.Matcher,
  val backendFeatures: BackendMLFeatures?
)
