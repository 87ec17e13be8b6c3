/*
 * The predicate also returns true when the editor has no layout, markup or fold set.
 */
package fleet.frontend.code.rename

import fleet.frontend.editor.layout

// true once the rename fold is no longer present in the editor layout
internal class FoldMissingCheck(private val entity: RenameInputFoldEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return entity.editor.layout?.editorMarkup?.folds?.findById(entity.foldId) == null
  }
}
