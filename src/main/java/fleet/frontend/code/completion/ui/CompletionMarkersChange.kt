/*
 * Applies the first stage of inserting a completion item inside a database change, yielding the
 * insertion markers.
 */
package fleet.frontend.code.completion.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSubSession

internal class CompletionMarkersChange(
  private val activeSubSession: CompletionSubSession,
  private val editor: EditorEntity,
  private val identifierEnd: Long?,
  private val adjustedCompletionItem: AdjustedCompletionItem,
  private val itemWrapper: CompletionItemWrapper,
) :
  (ChangeScope) -> CompletionInsertionMarkers? {
  override fun invoke(changeScope: ChangeScope): CompletionInsertionMarkers? {
    // If the sub-session entity no longer exists, nothing is flagged or applied and the result is
    // null.
    return if (activeSubSession.exists()) {
      // Marked as inserting in the same change, before the first stage runs.
      with(changeScope) { activeSubSession[CompletionSubSession.insertingAttr] = true }
      val completionSource = activeSubSession.wrappedCompletionFlow
      changeScope.applyFirstStage(editor, identifierEnd, adjustedCompletionItem, itemWrapper, completionSource)
    } else {
      null
    }
  }
}
