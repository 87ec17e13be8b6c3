/*
 * Moves the problems view to one problem and sends the editor there, all in one change. The list's
 * cursor key and scroll command take the problem's id, its current offset takes the problem's
 * offset, and then the editor caret and view follow to that offset.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.EditorScrollKind

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.editor.navigate

import noria.model.components.ListScrollCommand
import noria.ui.core.ScrollKind

internal class CursorMoveChange(
  private val entity: ProblemsViewEntity,
  private val problem: ProblemData,
  private val editor: EditorEntity,
  private val numberOfCharsInWidth: Int,

  ) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change[entity, ProblemsViewEntity.cursorKeyAttr] = problem.id
    change[entity, ProblemsViewEntity.scrollCommandAttr] = ListScrollCommand(problem.id, scrollKind = ScrollKind.Padded(fadeHeight, fadeHeight))
    change[entity, ProblemsViewEntity.currentOffsetAttr] = problem.offset
    // The second padding value is one more than numberOfCharsInWidth; for example, 40 gives 41.
    editor.navigate(change, offset = problem.offset, newCursorPosition = problem.offset, scrollKind = EditorScrollKind.Padded(0, 1 + numberOfCharsInWidth))
  }
}
