/*
 * Builds the ML-facing snapshot of a completion session: the sub-session's prefix and auto-popup
 * flag, the primary caret offset, the full document text and the AST at that caret.
 */
package fleet.frontend.code.completion.sorting

import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.frontend.editor.multiCaret
import fleet.frontend.lang.astAtOffset

internal fun CompletionSessionEntity.toMLView(completionItemsCount: Int): CompletionSessionMLView {
  val subSession: CompletionSubSession = assertiveSubSession()
  return CompletionSessionMLView(subSession.completionPrefix,
                                 subSession.autoPopup,
                                 editor.multiCaret.primaryCaret.offset,
                                 editor.document.text,
                                 editor.document.astAtOffset(editor.multiCaret.primaryCaret.offset),
                                 completionItemsCount)
}
