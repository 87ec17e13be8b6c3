/*
 * Pairs an item and its index with the session view for combined providers.
 */
package fleet.frontend.code.completion.sorting

data class CompletionItemAndSession(
  val item: CompletionItemMLView,
  val itemsIndex: Int,
  val session: CompletionSessionMLView
)
