package fleet.frontend.code.completion.ui

import andel.editor.CaretId
import andel.operation.CapturedOffset
import andel.text.TextRange
import fleet.frontend.code.completion.CompletionApiInserterFacade

/**
 * @property capturedCarets collection of carets, where each (keys) is an identity of the caret, and
 * a [CapturedOffset] is a captured offset (of that caret) from the document beginning (with respect to edits)
 * **without** completion item text included. That is done to preserve the identity of the caret even after
 * insertion of the completion item - see docs of [CapturedOffset]
 * @property completionRangeRelativeToCaret offsets relative to the initial position of caret. These offsets reflect
 * a completable prefix range in the document (initially they are non-negative, but completion service can specify a custom
 * completable prefix, in particular, it can specify a range behind the caret thus making the range both ends negative)
 * @property completionFacade a facade for inserting completion items and track the inserted document range and caret positions
 */
data class CompletionInsertionMarkers(
    val completionRangeRelativeToCaret: TextRange,
    val capturedCarets: Map<CaretId, CapturedOffset>,
    val completionFacade: CompletionApiInserterFacade
)
