/*
 * Shows the problem list inside a mouse-blocking area, with one ModelRow per entry of all. The
 * invoke method creates the scroll state, list state, index, fixes state and primary-fix flag. It
 * passes these both to the ListModel row factory and to the cursor and fix handlers, so rows and
 * handlers work on the same cells. Cursor and fix handling run only when the list has entries. The
 * list height is capped at fourteen and a half rows.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import andel.text.textLines
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.compose.theme.text.TextSpec
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.cell
import noria.remember
import noria.state
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListViewLayoutStrategy
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.list
import noria.ui.components.mouseBlocker
import noria.ui.core.ScrollState

internal class MouseBlockerContent(
    private val entity: ProblemsViewEntity,
    private val all: List<ProblemData>,
    private val editor: EditorEntity,
    private val pluginScope: PluginScope,
    private val lineNumberFont: TextSpec,
    private val backgroundColor: Color,
    private val numberOfCharsInWidth: Int,
    private val requestEditorFocus: () -> Unit
) : @Composable (BoxScope) -> Unit {
  @Composable override fun invoke(boxScope: BoxScope) {
    LocalNoriaContext.current.mouseBlocker {
      // Fourteen rows plus half a row
      val maxIntrinsicListHeight = (listCellHeight - 2.dp) * 14 + listCellHeight / 2

      // Remembered so the scroll position survives recomposition; it is given to list at the
      // bottom.
      val scrollState = remember { mutableStateOf(ScrollState.empty()) }
      val listStateCell = listState(entity)
      val indexCell = cell { index(all) }
      val fixesStateCell = state { fixesState() }
      // Starts false and is remembered, so every row built below shares one flag through ModelRow.
      val applyingPrimaryFixShortcut = remember { mutableStateOf(false) }
      // Taken once per invocation from the current document text and shared by all rows instead of
      // being read per row.
      val lines = editor.document.text.view().textLines()
      // The item count is all.size, and the trailing lambda builds a ModelRow for each closureContext and idx the
      // list asks for.
      val root = ListModel(
          all.size,
          listStateCell,
          indexCell,
          ListViewOptions(
              selectOnHover = false,
              scrollToCursor = false,
              layoutStrategy = ListViewLayoutStrategy.EagerHeightKeyApproximation(true),
              contentPadding = 0.dp
          ),
          state { null },
          null,
          null
      ) { closureContext, idx ->
        ModelRow(
            all = this@MouseBlockerContent.all,
            state = listStateCell,
            pluginScope = this@MouseBlockerContent.pluginScope,
            editor = this@MouseBlockerContent.editor,
            lines = lines,
            lineNumberFont = this@MouseBlockerContent.lineNumberFont,
            backgroundColor = this@MouseBlockerContent.backgroundColor,
            fixesStateCell = fixesStateCell,
            numberOfCharsInWidth = this@MouseBlockerContent.numberOfCharsInWidth,
            entity = this@MouseBlockerContent.entity,
            applyingPrimaryFixShortcut = applyingPrimaryFixShortcut,
            requestEditorFocus = this@MouseBlockerContent.requestEditorFocus,
            closureContext = closureContext,
            idx = idx
        )
      }
      // When all is empty, cursor and fix handling are skipped, but the empty list is still laid
      // out below.
      if (all.isNotEmpty()) {
        handleCursorMove(entity, root, all, pluginScope, editor, numberOfCharsInWidth)
        // Read from the same list state cell that the rows receive, so handleFixesState follows
        // the current cursor row.
        val cursorKey = listStateCell.read().cursorKey
        handleFixesState(
            cursorKey = cursorKey,
            fixesState = fixesStateCell,
            listModel = root,
            all = all,
            editor = editor,
            listState = listStateCell
        )
      }
      Box {
        // The modifier caps the height at maxIntrinsicListHeight and paints backgroundColor behind
        // the list that applyPlugins wraps.
        applyPlugins(all, Modifier.heightIn(max = maxIntrinsicListHeight).background(color = backgroundColor)) {
          this@Box.list(model = root, state = scrollState)
        }
      }
    }
  }
}
