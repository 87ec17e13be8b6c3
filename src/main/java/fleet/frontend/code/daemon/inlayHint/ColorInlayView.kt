/*
 * Renders a color inlay as a small square swatch filled with the inlay's color. The swatch is
 * sized from the editor line height and centered vertically in the line. A separator-colored
 * outline is added only when the color contrasts weakly with the island background.
 */
package fleet.frontend.code.daemon.inlayHint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Thickness
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.compose.theme.graphics.contrast
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.editorLineHeight

import noria.NoriaContext

@Composable
fun NoriaContext.ColorInlayView(inlay: ColorInlay) {
  val height = editorLineHeight()
  val color = inlay.color
  // Draw a visible border only when the swatch barely stands out from the background
  val borderColor = if (contrast(color, theme[ThemeKeys.islandBackground]) >= 2.0) {
    Color.Transparent
  }
  else {
    theme[ThemeKeys.separatorDefault]
  }
  Column(
    Modifier
      .fillMaxHeight()
      .padding(end = 4.dp),
    verticalArrangement = Arrangement.Center
  ) {
    // Each side is the line height minus 8.dp, so a 20.dp line gives a 12.dp square with 2.dp
    // rounded corners. The parent Column fills the height and centers the square, and its 4.dp end
    // padding spaces it from the following text.
    Spacer(
      Modifier
        .size(width = height - 8.dp, height - 8.dp)
        .surface(inlay.color,
                 Thickness.regular,
                 borderColor,
                 RoundedCornerShape(2.dp))
    )
  }
}
