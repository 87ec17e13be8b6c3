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

/**
 * Where the pointer rests in an editor: the offset, its point, the markup intervals there, whether
 * only the keyboard modifiers changed since, the modifiers, and whether they select links.
 */
class EditorHoverData(
  val offset: Long,
  val point: androidx.compose.ui.geometry.Offset,
  val intervals: List<andel.intervals.Interval<Long, noria.model.components.editor.MarkupData>>,
  val onlyKeyboardModifiersChanged: Boolean,
  val keyboardModifiers: androidx.compose.ui.input.pointer.PointerKeyboardModifiers,
  val hyperLinkModifier: Boolean = false,
)

/** The size of a character of a font: its font size. */
data class CharacterMetrics(val fontSize: Float)
