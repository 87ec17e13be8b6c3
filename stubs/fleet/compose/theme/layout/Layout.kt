/* Stand-in for the host's layout modifiers (fleet.compose.theme.layout): dialogs' frames and outsets. */
package fleet.compose.theme.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKey

/** The frame of a dialog at the top of a window: its [background], and a [border] where given. */
fun Modifier.topDialog(background: ThemeKey, border: ThemeKey?): Modifier =
  background(getTheme()[background]).let { if (border != null) it.border(1.dp, getTheme()[border]) else it }

/** Widens the element by [padding] on both sides, out of its parent's padding. */
fun Modifier.outset(padding: Dp): Modifier = layout { measurable, constraints ->
  val extra = padding.roundToPx()
  val placeable = measurable.measure(constraints.offset(horizontal = 2 * extra))
  layout(placeable.width - 2 * extra, placeable.height) { placeable.place(-extra, 0) }
}
