/* The members that the host's own Compose build adds to androidx.compose.foundation: a border by the theme's thickness. */
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import fleet.compose.theme.components.Thickness

fun Modifier.border(thickness: Thickness, color: Color, shape: Shape): Modifier = border(thickness.width, color, shape)
