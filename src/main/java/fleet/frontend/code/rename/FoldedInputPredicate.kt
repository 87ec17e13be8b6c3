/*
 * True while the entity exists and editor focus is not on a Fold, and also when no layout is
 * found; false once the entity is gone.
 */
package fleet.frontend.code.rename

import andel.editor.EditorFocusPlace

import com.jetbrains.rhizomedb.exists

import fleet.frontend.editor.getLayout

internal class FoldedInputPredicate(private val entity: RenameInputFoldEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return when (exists(entity)) {
      true -> {
        val layout = entity.editor.getLayout()
        layout?.editorFocusPlace !is EditorFocusPlace.Fold
      }
      
      else -> false
    }
  }
}
