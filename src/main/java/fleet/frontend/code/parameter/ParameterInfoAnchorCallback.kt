/*
 * Acts as a change-scope callback: if the editor already has a parameter info, it flips that
 * info's show-all flag; if none is open, it returns a new document anchor at the primary caret
 * offset.
 */
package fleet.frontend.code.parameter

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.document.createAnchor
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.multiCaret
import fleet.util.singleOrNullOrThrow

class ParameterInfoAnchorCallback(private val editor: EditorEntity) : (ChangeScope) -> LocalAnchor? {
  // An open parameter info toggles its "show all" state; otherwise an anchor at the primary caret is created.
  override fun invoke(change: ChangeScope): LocalAnchor? {
    val currentParameterInfo = EditorComponentEntity.editorAttr.entities(editor).filterIsInstance<ParameterInfoEntity>().singleOrNullOrThrow()
    return if (currentParameterInfo != null) {
      // With only one info, the flag stays as it is. In both open cases null is returned, so no
      // anchor is created.
      if (currentParameterInfo.infos.size > 1) {
        change.set(currentParameterInfo, ParameterInfoEntity.showAllAttr, !currentParameterInfo.showAll)
      }
      null
    } else {
      val offset = editor.multiCaret.primaryCaret.position.offset
      change.createAnchor(editor.document, offset)
    }
  }
}
