/*
 * Deletes the cursor markup of an editor's document in a change; does nothing if the editor is
 * gone or no such markup exists.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.frontend.lang.findCursorMarkup

internal class CursorMarkupDeleter(private val editor: EditorEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    if (editor.exists()) {
      val markup = findCursorMarkup(editor.document)
      if (markup != null) {
        change.delete(markup)
      }
    }
  }
}
