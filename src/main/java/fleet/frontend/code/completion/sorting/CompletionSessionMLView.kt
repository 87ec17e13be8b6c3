/*
 * Holds one completion session's inputs for ML sorting: prefix, popup mode, caret, document text,
 * optional AST and item count.
 */
package fleet.frontend.code.completion.sorting

import andel.text.Text
import fleet.frontend.lang.ASTContainer

data class CompletionSessionMLView(
  val prefix: String,
  val autoPopup: Boolean,
  val caretOffset: Long,
  val documentText: Text,
  val astContainer: ASTContainer?,
  val totalCountCompletionItems: Int,
)
