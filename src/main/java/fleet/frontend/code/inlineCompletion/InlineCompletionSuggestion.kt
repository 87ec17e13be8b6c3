package fleet.frontend.code.inlineCompletion

import fleet.util.openmap.BoundedOpenMap

/**
 * parts -- each pair of which represent a region of the document and
 *      what text to insert in the beginning of this region.
 * caretPositionAfterInsertion -- optional, an offset *within a fragment* of `parts`
 *      and the region of the document that fragment belongs to
 *
 */
data class InlineCompletionSuggestion(
  val fullSuggestion: String,
  val parts: List<Pair<Long, String>>,
  val caretPositionAfterInsertion: Pair<Int, Long>?,
  val meta: BoundedOpenMap<InlineCompletionContributor, Any>,
  val hoverable: Boolean = true
)
