/*
 * Wraps a completion item so the editor can apply it in stages. applyImmediateChanges replaces the
 * typed prefix at every caret with textToInsert. applyExtraEdits replays captured edits, rebased
 * onto the current document. The suspending postProcess then runs follow-up work such as insert
 * handlers, quick-fix actions or snippet placement. The edits of one wrapper all pass the same
 * undoGroupKey, so they can share one undo group.
 */
package fleet.frontend.code.completion.ui

import andel.editor.CaretPosition
import andel.editor.moveAllCarets
import andel.editor.moveCarets
import andel.editor.replaceAtAllCarets
import andel.editor.replaceRange
import andel.editor.runForEachCaret
import andel.operation.Sticky
import andel.operation.rebase
import andel.text.TextRange
import andel.undo.UndoGroupKey

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.document.EditorEntity
import fleet.common.document.SnippetPlacementUndoGroupKey
import fleet.frontend.code.completion.CompletionUndoGroupKey
import fleet.frontend.code.completion.performInsertHandler
import fleet.frontend.code.daemon.ui.runQuickFixActions
import fleet.frontend.code.snippets.insertSnippetFromCompletion
import fleet.frontend.editor.edit
import fleet.frontend.editor.multiCaret
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.DeclarativePayloadItem

import kotlin.math.max
import kotlin.math.min

@Suppress("JoinDeclarationAndAssignment")
sealed class CompletionItemWrapper(
  protected val pluginScope: PluginScope,
  protected val capturedExtraEdits: List<CapturedExtraEdit>,
) {

  abstract val undoGroupKey: UndoGroupKey
  abstract val textToInsert: String

  class Basic(val item: CompletionItem.Basic,
              coroutineScope: PluginScope,
              extraEdits: List<CapturedExtraEdit>,
  ) : CompletionItemWrapper(coroutineScope, extraEdits) {

    /**
     * A new key is built on every read, always from item.uid.
     */
    override val undoGroupKey: UndoGroupKey get() = CompletionUndoGroupKey(sessionId = item.uid)

    override val textToInsert: String get() = item.textToInsert()

    override suspend fun postProcess(editor: EditorEntity,
                                     insertionMarkers: CompletionInsertionMarkers,
                                     completionChar: Char) {
      performInsertHandler(
        itemId = item.uid,
        editor = editor,
        completionInsertionMarkers = insertionMarkers,
        completionChar = completionChar,
        undoGroupKey = undoGroupKey,
        pluginScope = pluginScope
      )
    }
  }

  class Declarative(private val payloadItem: DeclarativePayloadItem,
                    private val fallbackItem: CompletionItem.Basic,
                    coroutineScope: PluginScope,
  ) : CompletionItemWrapper(coroutineScope, listOf()) {

    /**
     * Unlike in Basic, the key and the text are computed once, when the wrapper is built, both
     * from fallbackItem.
     */
    override val undoGroupKey: UndoGroupKey = CompletionUndoGroupKey(sessionId = fallbackItem.uid)

    override fun applyImmediateChanges(changeScope: ChangeScope,
                                       editor: EditorEntity,
                                       charsToDelete: Int,
                                       prefixLength: Int) {
      // The prefix is replaced first, so the relative edits below are measured from each caret's
      // offset after the insertion.
      super.applyImmediateChanges(changeScope, editor, charsToDelete, prefixLength)
      // apply edits from the end so that earlier offsets stay valid
      val textEdits = payloadItem.relativeTextEdits.sortedByDescending { it.from }
      edit(editor, changeScope, undoGroupKey) {
        runForEachCaret {
          for (edit in textEdits) { // plus instead of minus because these are relative
            // For example, with a caret at 20, an edit from -3 to -1 replaces the range 17..19.
            document.replaceRange(TextRange(edit.from + currentCaret.offset, edit.to + currentCaret.offset), edit.newText)
          }
        }
        // Once every edit is applied, each caret shifts by cursorOffsetAfter; for example, 20 with
        // an offset of 2 becomes 22.
        moveAllCarets { caret ->
          caret.move(CaretPosition(caret.offset + payloadItem.cursorOffsetAfter))
        }
      }
    }

    override val textToInsert: String = fallbackItem.textToInsert()


    override suspend fun postProcess(editor: EditorEntity,
                                     insertionMarkers: CompletionInsertionMarkers,
                                     completionChar: Char) {
      // The backend insert handler runs only when the payload asks for it. The after-completion
      // actions below always run, in the item's undo group.
      if (payloadItem.postResolveOnBackend) {
        performInsertHandler(
          itemId = fallbackItem.uid,
          editor = editor,
          completionInsertionMarkers = insertionMarkers,
          completionChar = completionChar,
          undoGroupKey = undoGroupKey,
          pluginScope = pluginScope
        )
      }
      runQuickFixActions(payloadItem.afterCompletionActions, editor, pluginScope, undoGroupKey = undoGroupKey)
    }
  }

  open fun applyImmediateChanges(changeScope: ChangeScope,
                                 editor: EditorEntity,
                                 charsToDelete: Int,
                                 prefixLength: Int) {
    edit(
      editor,
      changeScope,
      undoGroupKey,
    ) {
      // select the typed prefix and the chars to delete at every caret, then replace the selection
      val carets = editor.multiCaret.carets
      // For example, take a caret at 10 with an empty selection, a prefixLength of 3 and a
      // charsToDelete of 5 (counted from the prefix's start). The selection becomes 7..12, with the caret at 12. min and max keep
      // any wider selection that already exists.
      val destination = carets.map {
        val offset = it.offset - prefixLength
        val newSelectionStart = min(offset, it.selection.start)
        val newSelectionEnd = max(offset + charsToDelete, it.selection.end)
        it.copy(
          position = CaretPosition(newSelectionEnd,
                                   selectionStart = newSelectionStart,
                                   selectionEnd = newSelectionEnd)
        )
      }
      moveCarets(destination)
      // A single text is passed for all carets, and it replaces each selection built above.
      replaceAtAllCarets(listOf(textToInsert))
    }
  }

  fun applyExtraEdits(changeScope: ChangeScope, editor: EditorEntity) {
    // When nothing was captured, no edit block is opened.
    if(capturedExtraEdits.isNotEmpty()) {
      edit(editor, changeScope, undoGroupKey) {
        for (capturedEdit in capturedExtraEdits) {
          // Each captured range is rebased onto the document as it stands now, after the earlier
          // edits, so it still covers the text it was captured on. Edits apply in list order.
          val rebasedRange = capturedEdit.capturedRange.rebase(document, Sticky.RIGHT)
          document.replaceRange(rebasedRange, capturedEdit.newText)
        }
      }
    }
  }

  /**
   * Runs the subclass-specific follow-up work, which may suspend.
   */
  abstract suspend fun postProcess(editor: EditorEntity,
                                   insertionMarkers: CompletionInsertionMarkers,
                                   completionChar: Char)

  class Snippet(val snippet: CompletionItem.Snippet, scope: PluginScope, extraEdits: List<CapturedExtraEdit>) : CompletionItemWrapper(scope, extraEdits) {
    // With empty text, applyImmediateChanges only deletes the prefix and the chars to delete; the
    // snippet body arrives in postProcess.
    override val textToInsert: String = ""
    // Every snippet uses this one shared key instead of a key per item.
    override val undoGroupKey: UndoGroupKey = SnippetPlacementUndoGroupKey

    override suspend fun postProcess(editor: EditorEntity,
                                     insertionMarkers: CompletionInsertionMarkers,
                                     completionChar: Char) {
      insertSnippetFromCompletion(snippet, editor, pluginScope)
    }
  }

}
