/* Stand-in for the host's editor component helpers (noria.ui.components.editor). */
package noria.ui.components.editor

import andel.operation.CapturedOffset
import andel.operation.captureOffset
import fleet.common.document.asDocument
import fleet.frontend.editor.EditorModel
import fleet.frontend.editor.multiCaret
import noria.model.ActionContext
import noria.model.components.editor.EditorDataKeys

/** The offset a pointer event aimed at, else the primary caret's, as of the document's current version. */
fun targetOffsetOrPrimaryCaret(targetOffset: CapturedOffset?, editor: EditorModel): CapturedOffset =
  targetOffset ?: editor.entity.document.asDocument().captureOffset(editor.entity.multiCaret.primaryCaret.offset)

fun ActionContext.targetOffsetOrPrimaryCaret(editor: EditorModel): CapturedOffset =
  targetOffsetOrPrimaryCaret(this[EditorDataKeys.targetOffset], editor)

/** The size of a character of a font: its font size. */
data class CharacterMetrics(val fontSize: Float)
