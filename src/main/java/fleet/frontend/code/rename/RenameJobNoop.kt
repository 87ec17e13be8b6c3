/*
 * Editor callback that does nothing; a stateless singleton.
 */
package fleet.frontend.code.rename

import andel.editor.MutableEditor

object RenameJobNoop : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {}
}
