/*
 * Editor callback that replaces the text in leafRange with the fold input's current content, which
 * is read when the callback runs rather than at construction.
 */
package fleet.frontend.code.rename

import andel.editor.MutableEditor
import andel.editor.replaceRange
import andel.text.TextRange

class RenameJobReplaceRange(private val leafRange: TextRange,
                            private val foldInput: RenameInputTextEntity) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    editor.document.replaceRange(leafRange, foldInput.value.content)
  }
}
