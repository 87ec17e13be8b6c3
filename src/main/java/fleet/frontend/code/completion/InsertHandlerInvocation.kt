/*
 * Runs the insert handler of one completion item across all carets. The captured main caret is
 * rebased onto the current document, the completion range deltas relative to the caret are added
 * to it and to each other captured caret that still maps, and the completion facade's handleInsert
 * receives these offsets with the completion char as overtype. The facade's result is returned
 * paired with the captured main caret, not the rebased one.
 */
package fleet.frontend.code.completion

import andel.operation.CapturedOffset
import andel.operation.Sticky
import andel.operation.rebaseOrNull
import fleet.api.FileDescriptor
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
import fleet.common.document.location
import fleet.frontend.code.completion.ui.CompletionInsertionMarkers
import fleet.frontend.editor.multiCaret
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.util.UID

internal class InsertHandlerInvocation(
  private val completionInsertionMarkers: CompletionInsertionMarkers,
  private val editor: EditorEntity,
  private val itemId: UID,
  private val completionChar: Char,
) {
  suspend operator fun invoke(): Pair<InsertionResult, CapturedOffset> {
    val mainCaret = completionInsertionMarkers.mainCaretCapturedOffset(editor)
    val (deltaStart, deltaEnd) = completionInsertionMarkers.completionRangeRelativeToCaret
    // The !! throws if the main caret no longer maps onto the current document; Sticky.RIGHT sets
    // the rebase bias.
    val caretOffset = rebaseOrNull(mainCaret, editor.document.asDocument(), Sticky.RIGHT)!!
    // Example: deltas (-3, 0) with the caret at 10 give the range 7 to 10, with the primary offset
    // 10.
    val primaryCaretInsertionOffsets = InsertionOffsets(startOffset = deltaStart + caretOffset, endOffset = deltaEnd + caretOffset, primaryCaretOffset = caretOffset)

    // Offsets of all non-primary carets that still map onto the current document
    val otherCarets = completionInsertionMarkers.capturedCarets.filterKeys {
      // The primary caret is skipped by id because primaryCaretInsertionOffsets already covers it.
      it != editor.multiCaret.primaryCaret.caretId
    }.values.mapNotNull {
      rebaseOrNull(offset = it, to = editor.document.asDocument(), bias = Sticky.RIGHT)
    }
    val otherCaretsInsertionOffsets = otherCarets.map { offset ->
      InsertionOffsets(startOffset = deltaStart + offset, endOffset = deltaEnd + offset, primaryCaretOffset = offset)
    }

    return completionInsertionMarkers.completionFacade.handleInsert(
      id = itemId,
      fileDescriptor = editor.document.location as FileDescriptor,
      insertionOffsets = primaryCaretInsertionOffsets,
      otherCaretsInsertionOffsets = otherCaretsInsertionOffsets,
      overtype = completionChar
    ) to mainCaret
  }
}
