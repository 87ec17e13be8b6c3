/*
 * Places the measured parts top to bottom at x = 0: the description at the top, the separator
 * right under it, then the fixes list.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset

internal class PopupLayoutPlacement(
    private val problemDescriptionPlaceable: Placeable?,
    private val separatorPlaceable: Placeable,
    private val fixesListPlaceable: Placeable,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(layoutScope: Placeable.PlacementScope) {
        with(layoutScope) {
            problemDescriptionPlaceable?.let {
                it.place(IntOffset.Zero)
            }
            // The separator is placed only when there is a description, so without one the list
            // starts at the top with no line above it.
            problemDescriptionPlaceable?.let {
                separatorPlaceable.place(IntOffset(0, it.height))
            }
            // The fixes list goes below the description and its separator, if any.
            val y = problemDescriptionPlaceable?.let { it.height + separatorPlaceable.height } ?: 0
            fixesListPlaceable.place(IntOffset(0, y))
        }
    }
}
