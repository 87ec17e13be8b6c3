/* Stand-in for the host's editor data keys (noria.model.components.editor): the focused editor in an action's context. */
package noria.model.components.editor

import fleet.common.document.EditorEntity
import noria.model.DataKey

object EditorDataKeys {
  val editorModel: DataKey<EditorEntity> = EditorEntity.TYPE
}
