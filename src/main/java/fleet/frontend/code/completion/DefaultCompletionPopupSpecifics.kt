/*
 * Default rules for whether typing should open the completion popup, judged by the last character
 * before the main caret.
 */
package fleet.frontend.code.completion

import fleet.util.text.Codepoint

open class DefaultCompletionPopupSpecifics : CompletionPopupSpecifics {

  override fun symbolIsCompletionStart(textUntilMainCaretPosition: CharSequence): Boolean {
    return Codepoint.isJavaIdentifierPart(textUntilMainCaretPosition.last())
  }

  override fun symbolIsCompletionSequencePoint(textUntilMainCaretPosition: CharSequence): Boolean {
    return charArrayOf('.').contains(textUntilMainCaretPosition.last())
  }

  override fun symbolIsCompletionTerminator(textUntilMainCaretPosition: CharSequence): Boolean {
    return charArrayOf(' ').contains(textUntilMainCaretPosition.last())
  }

  override fun symbolAllowsAutoPopup(textUntilMainCaretPosition: CharSequence): Boolean {
    // A space always blocks the auto-popup, since the terminator check comes first. Otherwise an
    // identifier character or '.' allows it.
    return !symbolIsCompletionTerminator(textUntilMainCaretPosition) && (symbolIsCompletionStart(textUntilMainCaretPosition) || symbolIsCompletionSequencePoint(textUntilMainCaretPosition))
  }

  /**
   * By default there is no AST-based terminator.
   */
  override fun astBasedCompletionTerminator(): CompletionConfidence? = null

  companion object {
    val instance = DefaultCompletionPopupSpecifics()
  }
}
