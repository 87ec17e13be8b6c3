/*
 * Deletes every ParameterInfoEntity attached to one editor, written as a change function so it can
 * be passed straight to change.
 */
package fleet.frontend.code.parameter

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorComponentEntity

internal class DeleteParameterInfoStates(private val editor: EditorEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    // Other components of the same editor are filtered out and kept.
    val parameterInfoStates = entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<ParameterInfoEntity>()
    for (state in parameterInfoStates) {
      changeScope.delete(state)
    }
  }
}
