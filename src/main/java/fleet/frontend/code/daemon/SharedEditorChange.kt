/*
 * A shared change that closes an editor: it goes from the database that the frontend shares with
 * the backend.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.kernel.SharedChangeScope

class SharedEditorChange(private val editor: EditorEntity) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    if (editor.exists()) {
      shared.delete(editor)
    }
  }
}
