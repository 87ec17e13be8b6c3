/*
 * Registers the AI completion actions and applies a pending speculative edit to the editor, either
 * in full or one word or line at a time. Each action callback reads the speculative edits entity
 * from the action context and passes it to completeSpeculativeEdit inside pluginScope.changeAsync,
 * so all editor changes happen in a change transaction. completeSpeculativeEdit makes its edits in
 * the DefaultUndoGroupKey undo group and then deletes the speculative edits entity. The exception
 * is a word or line completion that finds no insert op, which returns early without deleting it.
 */
package fleet.frontend.code.inlineCompletion

import andel.editor.insertBeforeCarets
import andel.editor.setCaretAtOffset
import andel.operation.Op
import andel.operation.Sticky
import andel.text.Text
import andel.text.textRight
import andel.undo.DefaultUndoGroupKey
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.createAnchor
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.actions.registerKeyBoundableAction
import fleet.frontend.editor.SpeculativeEditsEntity
import fleet.frontend.editor.deleteSpeculativeEditsEntity
import fleet.frontend.editor.edit
import fleet.frontend.editor.multiCaret
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import noria.model.buildAction
import noria.model.CommonTrigger
import noria.model.components.editor.EditorDataKeys

/**
 * Each id is registered as key-boundable before its action is built. Only Close and
 * CompleteStatement get default shortcuts (Cancel and Tab); the word and line actions have none.
 */
fun ContributionScope.registerSpeculativeTextActions(pluginScope: PluginScope) {
  registerKeyBoundableAction(SpeculativeTextActionIds.Close.id)
  registerKeyBoundableAction(SpeculativeTextActionIds.CompleteStatement.id)
  registerKeyBoundableAction(SpeculativeTextActionIds.CompleteWord.id)
  registerKeyBoundableAction(SpeculativeTextActionIds.CompleteLine.id)
  actions(
    buildAction(SpeculativeTextActionIds.Close.id, "Close AI Completion") {
      required(FleetDataKeys.editorEntity)
      required(FleetDataKeys.speculativeEdits)
      shortcut(CommonTrigger.Cancel)
      callback {
        // The !! relies on the required(...) declarations above, which make the action available
        // only when these keys are present.
        val editor = get(FleetDataKeys.editorEntity)!!
        pluginScope.changeAsync {
          deleteSpeculativeEditsEntity(editor)
        }
      }
    },
    buildAction(SpeculativeTextActionIds.CompleteStatement.id, "AI Complete Statement") {
      required(EditorDataKeys.editorModel)
      required(FleetDataKeys.editorEntity)
      required(FleetDataKeys.speculativeEdits)
      shortcut(CommonTrigger.Tab)
      callback {
        val speculativeEdits = get(FleetDataKeys.speculativeEdits)!!
        pluginScope.changeAsync {
          completeSpeculativeEdit(speculativeEdits, CompletionType.STATEMENT)
        }
      }
    },
    buildAction(SpeculativeTextActionIds.CompleteWord.id, "Complete Word") {
      required(EditorDataKeys.editorModel)
      required(FleetDataKeys.editorEntity)
      required(FleetDataKeys.speculativeEdits)
      callback {
        val speculativeEdits = get(FleetDataKeys.speculativeEdits)!!
        pluginScope.changeAsync {
          completeSpeculativeEdit(speculativeEdits, CompletionType.WORD)
        }
      }
    },
    buildAction(SpeculativeTextActionIds.CompleteLine.id, "Complete Line") {
      required(EditorDataKeys.editorModel)
      required(FleetDataKeys.editorEntity)
      required(FleetDataKeys.speculativeEdits)
      callback {
        val speculativeEdits = get(FleetDataKeys.speculativeEdits)!!
        pluginScope.changeAsync {
          completeSpeculativeEdit(speculativeEdits, CompletionType.LINE)
        }
      }
    },
  )
}

/**
 * Must run inside a ChangeScope. The primary caret offset is read before any edit, so word and
 * line completions insert at the caret position seen when the action fired.
 */
internal fun ChangeScope.completeSpeculativeEdit(speculativeEditsEntity: SpeculativeEditsEntity, type: CompletionType) {
  val editor = speculativeEditsEntity.editor
  val operation = speculativeEditsEntity.operation
  val document = editor.document
  val caretOffset = editor.multiCaret.primaryCaret.offset
  when (type) {
    CompletionType.STATEMENT -> {
      // the anchor tracks where the caret ends up after the whole operation is applied
      val resultCaretAnchor = createAnchor(document, caretOffset, stickiness = Sticky.RIGHT)
      // Applying the operation and moving the caret in one edit block puts both changes into a
      // single undo step.
      editor.edit(this, DefaultUndoGroupKey) {
        this.document.edit(operation)
        setCaretAtOffset(resultCaretAnchor.offset)
      }
      // The anchor is only needed while the operation is applied, so it is deleted once the caret
      // has been placed.
      delete(resultCaretAnchor)
    }
    CompletionType.WORD -> {
      // Only the text of the first Insert op is used. If the operation has no insert, the function
      // returns here and the speculative edits entity is kept.
      val completionText = operation.ops.filterIsInstance<Op.Insert>().firstOrNull()?.text ?: return
      // nextWord keeps the prefix that ends at the offset textRight reports from position 0.
      val nextWord = completionText.nextWord()
      if (nextWord.isNotEmpty()) {
        editor.edit(this, DefaultUndoGroupKey) {
          // The caret is set back to the offset captured before editing, so the text is inserted
          // exactly there.
          setCaretAtOffset(caretOffset)
          insertBeforeCarets(mapOf(multiCaret.primaryCaret.caretId to nextWord))
        }
      }
    }
    CompletionType.LINE -> {
      val completionText = operation.ops.filterIsInstance<Op.Insert>().firstOrNull()?.text ?: return
      // One leading newline is stripped so that a suggestion starting on the next line still
      // yields text. For example, "\nfoo()\nbar()" gives nextLine "foo()" and insertText
      // "\nfoo()", while "abc\ndef" gives "abc".
      val nextLine = completionText.removePrefix("\n").nextLine()
      if (nextLine.isNotEmpty()) {
        val insertText = if (completionText.startsWith('\n') && !nextLine.startsWith('\n')) {
          "\n" + nextLine
        }
        else {
          nextLine
        }
        editor.edit(this, DefaultUndoGroupKey) {
          setCaretAtOffset(caretOffset)
          insertBeforeCarets(mapOf(multiCaret.primaryCaret.caretId to insertText))
        }
      }
    }
  }
  // Runs for every type that did not return early, including when the word or line was empty and
  // nothing was inserted, so the rest of the suggestion is discarded after a single partial
  // accept.
  deleteSpeculativeEditsEntity(editor)
}

private fun String.nextWord(): String {
  return take(textRight(0, Text.fromString(this).view(), false, true).toInt())
}

/**
 * Returns the whole string when it has no newline, and "" when it starts with one.
 */
private fun String.nextLine() = takeWhile { it != '\n' }
