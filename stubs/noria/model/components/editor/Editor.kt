/* Stand-in for the host's editor data keys (noria.model.components.editor): the focused editor in an action's context. */
package noria.model.components.editor

import andel.operation.CapturedOffset
import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorModel
import noria.model.DataKey
object EditorDataKeys {
  /** The offset that a pointer event (a click) aimed at. */
  val targetOffset: DataKey<CapturedOffset> = DataKey("targetOffset")
  val editorModel: DataKey<EditorModel> = DataKey("editorModel")
}
