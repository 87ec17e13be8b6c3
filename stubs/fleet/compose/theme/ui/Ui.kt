/* Stand-in for the host's theme effects (fleet.compose.theme.ui): the shadow under popups. */
package fleet.compose.theme.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The wide shadow that popups cast. */
fun Modifier.largeShadow(shape: Shape): Modifier = shadow(8.dp, shape)

fun Modifier.mediumShadow(shape: Shape): Modifier = shadow(4.dp, shape)
