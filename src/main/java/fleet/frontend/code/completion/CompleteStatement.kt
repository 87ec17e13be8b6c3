/*
 * Registers an editor action, bound to the complete-statement shortcut, that asks the document's
 * completion service to finish the statement at the primary caret and applies the returned
 * insertion. The action callback launches the work in the plugin scope. When the service is
 * missing or returns nothing, the suspend function shows an editor notification instead.
 */
package fleet.frontend.code.completion

import andel.operation.CapturedOffset

import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.getEditLog
import fleet.common.services.singleDocumentService
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.getMultiCaret
import fleet.frontend.editor.registerAsEditorCancellableSaga
import fleet.frontend.editor.components.showEditorNotification
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.plugins.smartMode.frontend.api.smartModeDynamic
import fleet.protocol.code.completion.CompletionApi
import fleet.rpc.core.retry
import fleet.util.UID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import noria.model.Action
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.buildAction

fun completeStatementAction(pluginScope: PluginScope): Action {
  return buildAction(
    actionId = ActionId("editor/complete-statement"),
    name = "Complete Statement"
  ) {
    // The action requires an editor entity in the data context, and its value is read only when
    // the callback runs.
    val editorEntity = required(FleetDataKeys.editorEntity)
    shortcut(CommonTrigger.CompleteStatement)
    smartModeDynamic {
      callback {
        // The coroutine's own scope is passed on, so insertion work started later runs as a child
        // of the plugin scope.
        pluginScope.launch {
          completeStatement(editorEntity.value, this)
        }
      }
    }
  }
}

private suspend fun completeStatement(editor: EditorEntity, scope: CoroutineScope) {
  withEntities(editor) {
    val statementCompletionService = singleDocumentService(CompletionApi, editor)?.api
    // With no service, the user sees a notification at the primary caret and nothing else happens,
    // and no saga is registered.
    if (statementCompletionService == null) {
      change {
        showEditorNotification(editor, editor.getMultiCaret().primaryCaret.offset, null, "Completion service is not available")
      }
      return@withEntities
    }
    // On success this entity is deleted before the result is applied; on failure it is left in
    // place.
    val placeholder = registerAsEditorCancellableSaga(editor)

    // The caret offset is captured against the edit log so it can be rebased onto later edits
    val (mainCaretOffset, result) = retry {
      val caretOffset = editor.getMultiCaret().primaryCaret.offset
      val documentLocation = SourcePosition(
        document = editor.document,
        offset = caretOffset
      )
      // The offset is captured inside the same attempt as the request, so a retried attempt pairs
      // a fresh offset with its own result.
      val capturedOffset = CapturedOffset(editor.getMultiCaret().primaryCaret.offset, editor.document.getEditLog())
      capturedOffset to statementCompletionService.completeStatement(
        documentLocation
      )
    }
    // A random UID gives each invocation its own undo group.
    val undoGroupKey = CompletionUndoGroupKey("Complete statement", UID.random())
    // A null result means the service produced no completion.
    if (result != null) {
      change {
        delete(placeholder)
      }
      applyMultiCaretInsertionResult(editor, result, scope, undoGroupKey, mainCaretOffset)
    } else {
      change {
        showEditorNotification(editor, editor.getMultiCaret().primaryCaret.offset, null, "Completion failed")
      }
    }
  }
}
