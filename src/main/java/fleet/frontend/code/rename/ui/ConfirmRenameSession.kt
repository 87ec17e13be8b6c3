/*
 * Confirms a rename session as a database change. If the session still exists, it first switches
 * the fold's text input editor to read-only and then confirms the rename. A session that is gone
 * is skipped.
 */
package fleet.frontend.code.rename.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.frontend.code.rename.RenameInputFoldEntity
import fleet.frontend.code.rename.RenameInputTextEntity
import fleet.frontend.code.rename.RenameNewSessionEntity
import fleet.frontend.code.rename.confirmRename

internal class ConfirmRenameSession(
  private val sessionEntity: RenameNewSessionEntity,
  private val foldEntity: RenameInputFoldEntity,
) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope) {
    if (sessionEntity.exists()) {
      val textInput = foldEntity.input.value
      // make the input read-only before confirming
      if (textInput.editor.writable) {
        // The editor value is replaced through the attribute with a copy that has writable set to
        // false.
        changeScope.set(
          foldEntity.input,
          RenameInputTextEntity.valueAttr,
          textInput.copy(editor = textInput.editor.copy(writable = false))
        )
      }
      // Runs whether or not the write above happened, since an already read-only editor needs no
      // change.
      changeScope.confirmRename(sessionEntity)
    }
  }
}
