/*
 * Renders one row of the problems list. The row is clickable, carries a context menu, and shows
 * either an expanded cell with fixes or a collapsed one-line cell. invoke nests clickable, then
 * withMenu, then the choice of cell, each bracketed by a paired RTenterScope/RTexitScope. The
 * click handler comes from handleOnClick, and the menu comes from problemContextMenu.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import fleet.common.document.EditorEntity
import fleet.compose.theme.components.withMenu
import fleet.compose.theme.text.TextSpec
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.PluginScope

import kotlin.Pair

import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.clickable
import noria.ui.components.list.ListItemOpts

/**
 * numberOfCharsInWidth and requestEditorFocus feed only the click handler; fixesState, entity and
 * applyingPrimaryFixShortcut feed only the expanded cell; idx, count and fillColor feed only the
 * collapsed cell; lineNumber and lineNumberFont feed both cells.
 */
internal class ListItemContent(
  private val problem: ProblemData,
  private val pluginScope: PluginScope,
  private val editor: EditorEntity,
  private val numberOfCharsInWidth: Int,
  private val entity: ProblemsViewEntity,
  private val requestEditorFocus: () -> Unit,
  private val expanded: Boolean,
  private val lineNumber: Long,
  private val lineNumberFont: TextSpec,
  private val fixesState: StateCell<Pair<Long, List<DaemonFix>?>>,
  private val applyingPrimaryFixShortcut: MutableState<Boolean>,
  private val idx: Int,
  private val count: Int,
  private val fillColor: Color,
) : @Composable (NoriaContext, ListItemOpts) -> Unit {
  @Composable override fun invoke(thisListItem: NoriaContext, opts: ListItemOpts) {
    run {
      RTenterScope(thisListItem, 491)
      // handleOnClick is evaluated as an argument each time this composes, so the click handler is
      // rebuilt from the current field values.
      thisListItem.clickable(
        onClick = handleOnClick(problem, pluginScope, editor, numberOfCharsInWidth, entity, requestEditorFocus),
        content = RTclosure(
          pluginScope,
          problem,
          expanded,
          lineNumber,
          lineNumberFont,
          editor,
          fixesState,
          entity,
          applyingPrimaryFixShortcut,
          idx,
          count,
          opts,
          fillColor,
        ) { clickable: NoriaContext ->
          RTenterScope(clickable, 490)
          clickable.withMenu(
            RTclosure(
              pluginScope,
              problem,
              closure = problemContextMenu(pluginScope, problem),
            ),
            content = RTclosure(
              expanded,
              problem,
              lineNumber,
              lineNumberFont,
              editor,
              fixesState,
              entity,
              applyingPrimaryFixShortcut,
              idx,
              count,
              opts,
              fillColor,
            ) { menu: NoriaContext ->
              // Expanded rows show the full problem with its fixes, collapsed rows a single line
              if (expanded) {
                RTenterScope(menu, 488)
                menu.listCellExpanded(problem, lineNumber, lineNumberFont, editor, fixesState, entity, applyingPrimaryFixShortcut)
                RTexitScope(menu)
              }
              else {
                RTenterScope(menu, 489)
                // Hover state is taken from the list's ListItemOpts instead of being tracked by
                // the row.
                menu.listCell(idx, count, problem, opts.isHovered, fillColor, lineNumber, lineNumberFont)
                RTexitScope(menu)
              }
            },
          )
          RTexitScope(clickable)
        },
      )
      RTexitScope(thisListItem)
    }
  }
}
