/*
 * Draws a 1dp-wide vertical line that fills the row's height in the theme's popup border colour,
 * dividing segments placed side by side in a row.
 */
package fleet.frontend.code.inlineCompletion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys

import noria.NoriaContext

private object SegmentSeparatorLine : @Composable (RowScope) -> Unit {
  @Composable override fun invoke(row: RowScope) {
    // The row scope must also be a NoriaContext, since getTheme is read from it; any other scope
    // makes this cast throw.
    with(row as NoriaContext) {
      Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(getTheme().get(ThemeKeys.popupBorder)))
    }
  }
}
