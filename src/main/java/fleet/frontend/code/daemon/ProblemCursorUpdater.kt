/*
 * Points the problems view's cursor at the first problem under the caret at an offset, counting
 * only severities its filters allow, and stores that offset.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import noria.model.components.ListScrollCommand

internal class ProblemCursorUpdater(
  private val problemsView: ProblemsViewEntity,
  private val editor: EditorEntity,
  private val offset: Long,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    val filters = problemsView.filters
    editor.firstProblemIdUnderCaret(offset = offset,
                                    filter = ProblemSeverityFilter(filters)).let { problemId ->
      // -1 marks that no problem lies under the caret
      val cursorKey = problemId ?: -1L
      // Key, scroll command and offset go in one change, so the list scrolls to the very key it
      // marks.
      change(problemsView) {
        ProblemsViewEntity.cursorKeyAttr(cursorKey)
        ProblemsViewEntity.scrollCommandAttr(ListScrollCommand(key = cursorKey))
        ProblemsViewEntity.currentOffsetAttr(offset)
      }
    }
  }
}
