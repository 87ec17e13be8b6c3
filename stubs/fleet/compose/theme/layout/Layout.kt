/* Stand-in for the host's layouts (fleet.compose.theme.layout): a box of a proposed size, resized at its visible edges; dialogs' frames and outsets. */
package fleet.compose.theme.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKey
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.Edge
import fleet.util.EnumSet
import noria.NoriaContext
import noria.StateCell

/** The size that a layout proposes; null sides take what the content needs. */
data class ProposedSize(val width: Dp?, val height: Dp?, val depth: Dp?)

/**
 * [content] in a box of [size]; the user resizes it by dragging [visibleEdges], which the shell's
 * drawing has no pointer for, so the size stays what the cell holds.
 */
@Composable
fun NoriaContext.Resizable(modifier: Modifier = Modifier, size: StateCell<ProposedSize>, visibleEdges: EnumSet<Edge>, content: @Composable NoriaContext.() -> Unit) {
  val proposed = size.read()
  Box(modifier.let { m -> proposed.width?.let { m.width(it) } ?: m }.let { m -> proposed.height?.let { m.height(it) } ?: m }) { content() }
}

/** The frame of a dialog at the top of a window: its [background], and a [border] where given. */
fun Modifier.topDialog(background: ThemeKey, border: ThemeKey?): Modifier =
  background(getTheme()[background]).let { if (border != null) it.border(1.dp, getTheme()[border]) else it }

/** Widens the element by [padding] on both sides, out of its parent's padding. */
fun Modifier.outset(padding: Dp): Modifier = layout { measurable, constraints ->
  val extra = padding.roundToPx()
  val placeable = measurable.measure(constraints.offset(horizontal = 2 * extra))
  layout(placeable.width - 2 * extra, placeable.height) { placeable.place(-extra, 0) }
}

/** Moves the element out of its place by [start] and [top], and lets it reach [end] and [bottom] beyond it. */
fun Modifier.outset(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): Modifier = layout { measurable, constraints ->
  val (left, up) = start.roundToPx() to top.roundToPx()
  val placeable = measurable.measure(constraints.offset(horizontal = left + end.roundToPx(), vertical = up + bottom.roundToPx()))
  layout(placeable.width - left - end.roundToPx(), placeable.height - up - bottom.roundToPx()) { placeable.place(-left, -up) }
}
