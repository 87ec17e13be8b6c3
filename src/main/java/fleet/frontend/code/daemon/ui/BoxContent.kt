/*
 * Renders the body of a problems popup inside a Box: an optional shortcuts bar pinned to the
 * bottom-end corner, and a right-aligned column holding a shadowed, rounded backdrop behind a
 * scrolling list. The list height is capped by maxIntrinsicListHeight, and its width is
 * problemsViewWidth minus an 8.dp margin. The same model and scrollState go to listView, and
 * scrollState also drives the vertical edge fade. Both shortcuts-bar pieces depend on all.size >
 * 1, so the bar and the space reserved for it appear together.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.components.modifiers.fadeVerticalEdges
import fleet.compose.theme.ui.mediumShadow
import fleet.frontend.ui.editor.problemsViewWidth

import noria.LocalNoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.list.ListModel
import noria.ui.components.list.listView
import noria.ui.core.ScrollState

/**
 * Implements the composable BoxScope content function type, so an instance can be passed wherever
 * a Box content block is expected; all is read only for its size.
 */
internal class BoxContent(
  private val all: List<ProblemData>,
  private val maxIntrinsicListHeight: Dp,
  private val backgroundColor: Color,
  private val model: ListModel<Int>,
  private val scrollState: MutableState<ScrollState?>,
) : @Composable (BoxScope) -> Unit {
  @Composable override fun invoke(p1: BoxScope) {
    run {
      val thisBox: BoxScope = p1
      // The shortcuts bar is only useful when there is more than one problem to navigate
      if (all.size > 1) {
        // Each RTenterScope here is paired with an RTexitScope on the same scope around one child
        // call, so keep the pairs together when moving calls.
        RTenterScope(thisBox, 469)
        // The bar overlays the bottom of the list column, which leaves shortcutsBarHeight empty at
        // its bottom so the bar does not cover list rows.
        Column(with(thisBox) { Modifier.align(Alignment.BottomEnd) }, content = RTclosure { column: ColumnScope ->
          RTenterScope(column, 468)
          column.ShortcutsBar()
          RTexitScope(column)
        })
        RTexitScope(thisBox)
      }
      // One margin does two jobs: it narrows the Box to problemsViewWidth - 8.dp and insets the
      // drawn backdrop by 8.dp on each side, while the list itself spans the full Box width.
      val horizontalMargin: Dp = 8.dp
      RTenterScope(thisBox, 473)
      Column(horizontalAlignment = Alignment.End, content = RTclosure(
        maxIntrinsicListHeight,
        horizontalMargin,
        backgroundColor,
        model,
        scrollState,
        all,
      ) { column: ColumnScope ->
        Box(
          modifier = Modifier.heightIn(max = maxIntrinsicListHeight).width(problemsViewWidth - horizontalMargin),
          content = RTclosure(
            horizontalMargin,
            backgroundColor,
            model,
            scrollState,
          ) { box: BoxScope ->
            RTenterScope(box, 470)
            // The Spacer only paints: matchParentSize makes it follow the Box size set by the
            // list, so the backdrop grows with the list up to the height cap, and padding comes
            // first so that shadow and fill are drawn inside the margin.
            Spacer(with(box) {
              Modifier.padding(horizontal = horizontalMargin)
                .mediumShadow(problemsViewShape)
                .background(backgroundColor, problemsViewShape)
                .matchParentSize()
            })
            RTexitScope(box)
            RTenterScope(box, 471)
            // Drawn after the Spacer, so it sits on top of the backdrop; scrollState reaches both
            // the list and fadeVerticalEdges, so the fade follows the list's own scroll position.
            LocalNoriaContext.current.listView(model, Modifier.fadeVerticalEdges(fadeHeight, scrollState).nonFocusable(), scrollState, focused = true)
            RTexitScope(box)
          },
        )
        // Leaves room for the shortcuts bar drawn below the list
        if (all.size > 1) {
          RTenterScope(column, 472)
          Spacer(Modifier.height(shortcutsBarHeight).fillMaxWidth())
          RTexitScope(column)
        }
      })
      RTexitScope(thisBox)
    }
  }
}
