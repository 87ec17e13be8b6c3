/*
 * Draws one card of a problem stack, rotated by an angle chosen from its position and scaled by a
 * percentage; the top card's label is capped, so 12 shows as 9+ and 7 as 7.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import fleet.frontend.editor.components.ProblemSeverity
import noria.NoriaContext
import noria.ui.withModifier

private class RotatedCard(val idx0: Int, val rotationPercentage: Float, val diameter: Dp, val type: ProblemSeverity, val count: Int, val reloading: Boolean) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
  // The base angle is 0, 15 or 30 degrees, and every index above 1 gets 30; at 50 percent, card 1
  // turns 7.5 degrees and card 4 turns 15.
  context.withModifier(Modifier.rotate(degrees = when (idx0) {
    0 -> 0f * rotationPercentage / 100f
    1 -> 15f * rotationPercentage / 100f
    else -> 30f * rotationPercentage / 100f
  })) {
    // Only the top card carries the count label
    Card(diameter = diameter, type = type, text = if (idx0 == 0) if (count > 9) "9+" else count.toString() else null, reloading = reloading)
  }
}
}
