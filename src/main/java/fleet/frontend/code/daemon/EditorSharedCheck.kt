/*
 * Predicate that reports whether an editor entity is shared.
 */
package fleet.frontend.code.daemon

import fleet.common.document.EditorEntity
import fleet.kernel.isShared

object EditorSharedCheck : (EditorEntity) -> Boolean {
  override fun invoke(editor: EditorEntity): Boolean = editor.isShared
}
