/*
 * Starts a rename session from an editor within a database change, first clearing the preview of
 * the tab that owns the editor's view.
 */
package fleet.frontend.code.rename

import andel.operation.CapturedTextRange

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.document.EditorEntity
import fleet.frontend.editor.layout
import fleet.frontend.editor.ownerViewEntity
import fleet.frontend.layout.resetPreviewForTab
import fleet.frontend.layout.tab

internal class StartRenameAction(
  private val editor: EditorEntity,
  private val invokeOnUsages: Boolean,
  private val autoRenameOnTypingMode: Boolean,
  private val isDependentRename: Boolean,
  private val initialLeafText: CharSequence?,
  private val initialLeafRange: CapturedTextRange?,
) : (ChangeScope) -> Unit {

  override fun invoke(change: ChangeScope) {
    // Nothing happens, not even the preview reset, when renameCanBeStarted rejects the editor.
    if (renameCanBeStarted(editor)) {
      // The reset is skipped if the editor has no layout, owner view or tab.
      editor.layout?.ownerViewEntity()?.tab()?.let { tab ->
        resetPreviewForTab(change, tab)
      }
      startRenameSession(change, editor, invokeOnUsages, autoRenameOnTypingMode, isDependentRename, initialLeafText, initialLeafRange)
    }
  }
}
