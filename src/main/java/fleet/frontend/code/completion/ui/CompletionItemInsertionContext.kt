/*
 * Wraps protocol completion items for insertion into an editor. Each extra text edit is bound to
 * the editor document's edit log as a captured range. The item kind and the typed completion
 * character then choose the wrapper variant. textToInsert gives the plain text an item inserts.
 */
package fleet.frontend.code.completion.ui

import andel.operation.CapturedTextRange
import fleet.api.FileDescriptor
import fleet.common.document.EditorEntity
import fleet.common.document.getEditLog
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.completion.AdditionalTextEdit
import fleet.protocol.code.completion.CompletionItem

fun CompletionItem.wrapper(editor: EditorEntity, pluginScope: PluginScope, completionChar: Char): CompletionItemWrapper {
  val capturedEdits = additionalTextEdits.mapNotNull { it.tryBindToOpenedDocument(editor) }
  return when (this) {
    is CompletionItem.Basic -> CompletionItemWrapper.Basic(this, pluginScope, capturedEdits)
    is CompletionItem.DeclarativeInsert -> {
      // The first payload handler whose completionChars contain the typed character wins; if none
      // matches, the fallback item is wrapped as Basic.
      val appropriateHandler = payload.firstOrNull { completionChar in it.completionChars }
      if (appropriateHandler != null)
        // This declarative wrapper is built without the captured extra edits.
        CompletionItemWrapper.Declarative(appropriateHandler, fallback, pluginScope)
      else CompletionItemWrapper.Basic(fallback, pluginScope, capturedEdits)
    }
    is CompletionItem.Snippet -> CompletionItemWrapper.Snippet(this, pluginScope, capturedEdits)
  }
}

private fun AdditionalTextEdit.tryBindToOpenedDocument(editor: EditorEntity): CapturedExtraEdit? {
  val (range, newText) = this
  val timestamp = range.timestamp
  // With a timestamp, the edit log is viewed as of that moment, so the range is read against that
  // document version; without one, the current log is used.
  val editLog = when (timestamp) {
    null -> getEditLog(editor.document)
    else -> getEditLog(editor.document).asOf(timestamp)
  }
  val capturedRange = CapturedTextRange(range.range, editLog)
  return CapturedExtraEdit(capturedRange, newText)
}

/**
 * @return text to be inserted, will be empty for [CompletionItem.Snippet]
 */
fun CompletionItem.textToInsert(): String {
  // Basic items use insertText, or else the first lookup string, which throws if lookupStrings is
  // empty; declarative items defer to their fallback.
  return when (this) {
    is CompletionItem.Basic -> insertText ?: lookupStrings.first()
    is CompletionItem.DeclarativeInsert -> fallback.textToInsert()
    is CompletionItem.Snippet -> ""
  }
}
