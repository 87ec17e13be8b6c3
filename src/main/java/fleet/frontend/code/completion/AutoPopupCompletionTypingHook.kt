/*
 * After a single character is typed into a document with a language id, the hook asks that
 * language's completion rules two things. It checks whether the current completion session should
 * end and whether the auto-popup should open at the primary caret. Both popup checks read the text
 * before that caret.
 */
package fleet.frontend.code.completion

import andel.operation.captureOffset
import andel.text.charSequence

import fleet.common.document.asDocument
import fleet.common.document.getLanguageId
import fleet.frontend.code.CodePlugin
import fleet.frontend.editor.getMultiCaret
import fleet.frontend.editor.actions.EditorTypingHook
import fleet.frontend.editor.actions.TypingEventArgumentsProvider
import fleet.kernel.plugins.findPluginScope

internal class AutoPopupCompletionTypingHook : EditorTypingHook {
  override fun onTyping(argumentsProvider: TypingEventArgumentsProvider) {
    val doc = argumentsProvider.editor.document

    // The lookup runs before the null-language check below, so it can receive a null id.
    val completionSpecifics = completionPopupSpecificsForLanguage(doc.getLanguageId())

    // only single typed characters in documents with a known language are handled
    if (argumentsProvider.typedText.length != 1 || doc.getLanguageId() == null) return

    val mainCaretOffset = argumentsProvider.editor.getMultiCaret().primaryCaret.offset
    // The typed character lies before the caret, so offset 0 is rejected.
    require(mainCaretOffset > 0) { "We're inside typing event handler, we expect main caret to be non-zero!" }

    // With the caret at 5, this covers characters 0 to 4, including the character just typed.
    val textBeforeMainCaret = doc.text.view().charSequence(0, mainCaretOffset)

    val terminator = completionSpecifics.isCompletionTerminator(argumentsProvider)
    val pluginScope = findPluginScope(CodePlugin)
    val allowsAutoPopup = completionSpecifics.symbolAllowsAutoPopup(textBeforeMainCaret)
    // Ending the session does not depend on the popup check, so one character can both end the
    // session and open a new popup.
    if (terminator) killExistingCompletion(pluginScope, argumentsProvider.editor)

    if (allowsAutoPopup) {
      // check that this symbol can be a popup sequence point
      val firstCharIsSequencePoint =
        completionSpecifics.symbolIsCompletionSequencePoint(textBeforeMainCaret)

      val capturedMainCaretOffset = argumentsProvider.editor.document.asDocument().captureOffset(
        mainCaretOffset
      )

      tryInvokePopupCompletion(
        pluginScope,
        argumentsProvider.editor,
        firstCharIsSequencePoint,
        capturedMainCaretOffset
      )
    }
  }
}
