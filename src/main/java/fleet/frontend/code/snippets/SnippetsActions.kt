/*
 * Registers the editor actions for snippet editing: inserting a snippet on Tab, moving forward or
 * backward between placeholders, and finishing the snippet. Insertion requires that no snippet is
 * active. The placeholder jumps require a current snippet. snippetsActions is the public entry
 * point that registers all four together.
 */
package fleet.frontend.code.snippets

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.code.inlineCompletion.NoInlineCompletionShownDataKey
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.launch
import noria.model.ActionId
import noria.model.ActionRegistrar
import noria.model.CommonTrigger

private fun ActionRegistrar.insertSnippetAction() {
  action(ActionId("editor/snippet"), "Insert Snippet") {
    val editor = required(FleetDataKeys.editorEntity)
    // Both values are unused; requiring them keeps the action off while a snippet is active or an
    // inline completion is showing.
    required(NoActiveSnippetDataKey)
    required(NoInlineCompletionShownDataKey)
    shortcut(CommonTrigger.Tab)
    dynamic {
      val e = getValue(editor)
      // When no snippet is available for this editor, no callback is set for this evaluation.
      if (isSnippetAvailable(e)) {
        callback(insertSnippetCallback(e))
      }
    }
  }
}

private fun ActionRegistrar.jumpForwardAction() {
  action(ActionId("editor/snippet/go-to-next-placeholder"), "Go to Next Placeholder") {
    shortcut(CommonTrigger.FocusNext)
    shortcut(CommonTrigger.Confirm)
    val editor = required(FleetDataKeys.editorEntity)
    val snippet = required(SnippetDataKey)
    callback {
      // The jump runs in a new coroutine, and that coroutine's own scope is passed to jumpForward.
      coroutineScope.launch {
        jumpForward(getValue(editor), getValue(snippet), this)
      }
    }
  }
}

private fun ActionRegistrar.jumpBackwardsAction() {
  action(ActionId("editor/snippet/go-to-previous-placeholder"), "Go to Previous Placeholder") {
    shortcut(CommonTrigger.FocusPrev)
    val editor = required(FleetDataKeys.editorEntity)
    val snippet = required(SnippetDataKey)
    callback {
      coroutineScope.launch {
        jumpBackwards(getValue(editor), getValue(snippet), this)
      }
    }
  }
}

private fun ActionRegistrar.stopSnippetAction() {
  action(ActionId("editor/finish-snippet"), "Finish Editing Snippet") {
    // Finishes every snippet component attached to the editor
    StopSnippetActionInit(this)
  }
}

fun ContributionScope.snippetsActions() {
  actions {
    insertSnippetAction()
    jumpForwardAction()
    jumpBackwardsAction()
    stopSnippetAction()
  }
}
