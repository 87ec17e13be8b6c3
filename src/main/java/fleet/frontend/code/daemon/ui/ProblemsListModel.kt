/*
 * Produces one list row per problem index for the problems view. Each call picks the problem at
 * that index and hands it to listItem, together with the row count and the editor, text, styling,
 * fix and focus values captured at construction.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import andel.text.TextLines
import androidx.compose.runtime.MutableState
import fleet.common.document.EditorEntity
import fleet.compose.theme.text.TextSpec
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.PluginScope
import noria.ClosureContext
import noria.StateCell
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListState

/**
 * Holds every argument listItem needs except the index, so all rows share the same list state,
 * fixes cell, shortcut flag and focus callback.
 */
internal class ProblemsListModel(
  private val all: List<ProblemData>,
  private val state: StateCell<ListState>,
  private val pluginScope: PluginScope,
  private val editor: EditorEntity,
  private val lines: TextLines,
  private val lineNumberFont: TextSpec,
  private val backgroundColor: Color,
  private val fixesState: StateCell<Pair<Long, List<DaemonFix>?>>,
  private val numberOfCharsInWidth: Int,
  private val entity: ProblemsViewEntity,
  private val applyingPrimaryFixShortcut: MutableState<Boolean>,
  private val requestEditorFocus: () -> Unit,
) : (ClosureContext, Int) -> ListItem<Int> {
  /**
   * idx must lie in 0 until all.size, or all[idx] throws IndexOutOfBoundsException.
   */
  override fun invoke(listModel: ClosureContext, idx: Int): ListItem<Int> {
    return listItem(idx, all.size, state, all[idx],
                    pluginScope, editor, lines, lineNumberFont,
                    backgroundColor, fixesState, numberOfCharsInWidth,
                    entity, applyingPrimaryFixShortcut, requestEditorFocus)
  }
}
