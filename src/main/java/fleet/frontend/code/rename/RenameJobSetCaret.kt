/*
 * Editor callback that sets the editor's carets to one caret at leafRange.start plus the fold
 * input's caretOffset; for example, a start of 40 and an offset of 3 give 43.
 */
package fleet.frontend.code.rename

import andel.editor.CaretPosition
import andel.editor.MutableEditor
import andel.editor.setCarets
import andel.text.TextRange

class RenameJobSetCaret(private val leafRange: TextRange,
                        private val foldInput: RenameInputTextEntity) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.setCarets(listOf(CaretPosition(leafRange.start + foldInput.caretOffset)))
  }
}
