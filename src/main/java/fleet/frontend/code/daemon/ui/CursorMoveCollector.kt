/*
 * Turns a flow of Forward and Backward moves into asynchronous CursorMoveChange submissions. Each
 * emitted direction looks up the current cursor key's index in the list model, steps it by one and
 * wraps at either end. The problem at that index goes to pluginScope.changeAsync.
 */
package fleet.frontend.code.daemon.ui

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.PluginScope

import kotlinx.coroutines.flow.FlowCollector

import noria.readNonReactive
import noria.ui.components.list.Direction
import noria.ui.components.list.ListModel

internal class CursorMoveCollector(
  private val entity: ProblemsViewEntity,
  private val model: ListModel<Int>,
  private val all: List<ProblemData>,
  private val pluginScope: PluginScope,
  private val editor: EditorEntity,
  private val numberOfCharsInWidth: Int,
  ) : FlowCollector<Direction> {
  override suspend fun emit(cursorMove: Direction) {
    val cursorKey = entity.cursorKey
    val current = model.index.readNonReactive()[cursorKey]
    // With no cursor yet the index is 0 whatever the direction. Otherwise it steps by one; for
    // example, index 2 and Backward gives 1.
    val nextIndex = current?.let { it + (if (cursorMove == Direction.Forward) 1 else -1) } ?: 0
    // moving past either end wraps around to the other end
    val problemData = when {
      nextIndex == all.size && cursorMove == Direction.Forward -> all[0]
      nextIndex == -1 && cursorMove == Direction.Backward -> all[all.lastIndex]
      else -> all[nextIndex]
    }

    val change = CursorMoveChange(entity, problemData, editor, numberOfCharsInWidth)
    pluginScope.changeAsync(change)
  }
}
