/*
 * Applies an insertion result computed against an older document version, then places the carets
 * it names. The backend operation is captured at the result's timestamp and rebased onto the
 * current text. The result's caret offsets are read against the edits up to that timestamp plus
 * that operation, so they map into the current text. Carets move only if the main caret has not
 * moved or chained completion was triggered.
 */
package fleet.frontend.code.completion

import andel.editor.CaretPosition
import andel.editor.MutableEditor
import andel.editor.setCarets
import andel.operation.CapturedOffset
import andel.operation.Sticky
import andel.operation.applyDiff
import andel.operation.captureOperation
import andel.operation.rebaseOrNull
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
import fleet.frontend.editor.multiCaret
import fleet.protocol.code.completion.InsertionResult
import fleet.util.UID

/**
 * Handles the insertion of the resulting completion item information for multi caret sessions
 */
internal class MultiCaretInsertionEdit(
  private val result: InsertionResult,
  private val mainCaretCapturedOffset: CapturedOffset,
  private val editorEntity: EditorEntity
) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor): Unit = with(editor) {
    // The edits as of the result's timestamp are the base its offsets were computed against.
    val editsBefore = document.edits.asOf(result.documentTimestamp)
    val backendOperation = result.operation
    if (backendOperation != null) {
      CompletionSessionEntity.logger.debug { "Applying backend operation: $backendOperation" }
      applyDiff(document, captureOperation(document, backendOperation, result.documentTimestamp))
    }

    // the (main) caret counts as not moved if it sits at either sticky rebase of the captured main caret offset
    val caretNotMovedByUser = setOf(mainCaretCapturedOffset.rebaseOrNull(editorEntity.document.asDocument(), Sticky.LEFT)!!,
                                    mainCaretCapturedOffset.rebaseOrNull(editorEntity.document.asDocument(), Sticky.RIGHT)!!)
      .contains(editorEntity.multiCaret.primaryCaret.offset)

    if (caretNotMovedByUser || result.chainedCompletionTriggered) {
      // Positions are taken in reverse and those at offset -1 are skipped; each end is rebased
      // through the backend edits, the selection end with right stickiness.
      val newCaretPositions : List<CaretPosition> = result.caretPositions.reversed().filter { it.offset != -1L }.map {
        val backendEdits = if (backendOperation == null) editsBefore
        else editsBefore.append(UID.random(), backendOperation)
        val startOffset = CapturedOffset(it.offset, backendEdits).rebaseOrNull(document)!!
        CaretPosition(
          startOffset,
          startOffset,
          CapturedOffset(it.selectionEnd, backendEdits).rebaseOrNull(document, Sticky.RIGHT)!!
        )
      }

      // An empty list leaves the carets as they are.
      if (newCaretPositions.isNotEmpty()) {
        setCarets(this, newCaretPositions)
      }
    }
  }
}
