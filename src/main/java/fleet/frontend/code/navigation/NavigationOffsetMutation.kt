package fleet.frontend.code.navigation

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.operation.CapturedOffset
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
import fleet.frontend.editor.EditorMutation
import fleet.frontend.editor.multiCaret

/** Puts the editor's one caret, without selection, at [offset] (a click's), as of the document's current version. */
internal class NavigationOffsetMutation(private val offset: CapturedOffset) : EditorMutation {
  override fun mutate(changeScope: ChangeScope, editor: EditorEntity) {
    val carets = editor.multiCaret
    val position = CaretPosition(offset.rebase(editor.document.asDocument()))
    with(changeScope) {
      editor[EditorEntity.CaretsAttr] = carets.copy(carets = listOf(Caret(position, carets.primaryCaretId)))
    }
  }
}
