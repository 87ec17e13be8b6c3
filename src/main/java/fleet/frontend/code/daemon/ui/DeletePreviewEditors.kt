/*
 * A database change that discards the editors made for a fix preview's changed files. An editor
 * marked shared goes through a shared change; any other is deleted outright.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.frontend.code.daemon.SharedEditorChange
import fleet.frontend.editor.isShared
import fleet.kernel.shared

internal class DeletePreviewEditors(
    private val changedFiles: List<ChangedFile>
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changedFiles.forEach { changedFile ->
      val editor = changedFile.editorEntity
      // An editor that no longer exists is skipped.
      if (editor.exists()) {
        if (editor.isShared) {
          changeScope.shared(SharedEditorChange(editor))
        } else {
          changeScope.delete(editor)
        }
      }
    }
  }
}
