/*
 * Handles a click on a problem inside a ChangeScope. It stores the problem's offset on the view
 * entity, moves the editor to that offset, then points the list cursor at the problem's id and
 * issues a scroll command for the same id.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.EditorScrollKind
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.frontend.editor.navigate
import fleet.frontend.editor.components.ProblemsViewEntity
import kotlin.Unit
import noria.model.components.ListScrollCommand
import noria.ui.core.ScrollKind

// Moves the editor to the clicked problem and scrolls the problems list to it.
internal class ProblemsViewHandleOnClick(
  private val entity: ProblemsViewEntity,
  private val problem: ProblemData,
  private val editor: EditorEntity,
  private val numberOfCharsInWidth: Int,
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    with(scope) {
      entity[ProblemsViewEntity.currentOffsetAttr] = problem.offset
      // Start and end are the same offset, so nothing is selected; the second padding is one more
      // than numberOfCharsInWidth, so 40 gives 41.
      editor.navigate(
        scope,
        problem.offset,
        problem.offset,
        EditorScrollKind.Padded(0, numberOfCharsInWidth + 1),
      )
      entity[ProblemsViewEntity.cursorKeyAttr] = problem.id
      // The scroll targets problem.id, the same key just written as the cursor, with fadeHeight
      // padding on both sides.
      entity[ProblemsViewEntity.scrollCommandAttr] = ListScrollCommand(
        problem.id,
        null,
        ScrollKind.Padded(fadeHeight, fadeHeight),
        0L,
        false,
      )
    }
  }
}
