/*
 * Cleans up an editor entity inside a change scope: a shared editor is passed on as a
 * SharedEditorChange, and any other editor is deleted.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.frontend.code.daemon.SharedEditorChange
import fleet.frontend.editor.isShared
import fleet.kernel.shared

private class MakeEditorAndApplyOperation(
  private val editor: EditorEntity
) : (ChangeScope) -> Unit {
  override fun invoke(p1: ChangeScope) {
    // Nothing happens when the entity no longer exists, so a second run after removal does
    // nothing.
    if (exists(this@MakeEditorAndApplyOperation.editor)) {
      if (fleet.frontend.editor.isShared(this@MakeEditorAndApplyOperation.editor)) {
        p1.shared(SharedEditorChange(editor = this@MakeEditorAndApplyOperation.editor))
      } else {
        p1.delete(this@MakeEditorAndApplyOperation.editor)
      }
    }
  }
}
