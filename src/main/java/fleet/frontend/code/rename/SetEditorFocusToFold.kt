/*
 * Transaction body that sets the layout's editor focus place to the given fold; when the editor
 * has no layout, nothing is written.
 */
package fleet.frontend.code.rename

import andel.editor.EditorFocusPlace
import andel.lines.Fold

import com.jetbrains.rhizomedb.ChangeScope

import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.getLayout

internal class SetEditorFocusToFold(private val entity: RenameInputFoldEntity, private val fold: Fold) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    entity.editor.getLayout()?.let { layout -> 
      changeScope.set(layout, EditorLayoutEntity.editorFocusPlaceAttr, EditorFocusPlace.Fold(fold))
    }
  }
}
