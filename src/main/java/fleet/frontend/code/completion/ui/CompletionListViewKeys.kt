/*
 * Test data keys under "completion.list.view" expose the completion list's model, its session
 * entity and its focus node, so that tests can look them up.
 */
package fleet.frontend.code.completion.ui

import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity

import noria.ui.components.list.ListModel
import noria.ui.core.FocusNode
import noria.ui.core.TestDataKey
import noria.ui.core.TestDataKeys

object CompletionListViewKeys : TestDataKeys("completion.list.view") {
  val model = key<ListModel<AdjustedCompletionItem>>("model")
  val state = key<CompletionSessionEntity>("state")
  val focusRef = key<FocusNode>("completion.focus")
}
