/*
 * Measures the popup's three stacked slots, which are an optional problem description, a separator
 * and the fixes list, all at one common width. The height it reports must match the offsets
 * PopupLayoutPlacement uses, where the separator counts only when a description exists.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.tighten

import fleet.util.max

internal object PopupLayoutMeasure : (MeasureScope, List<List<Measurable>>, Constraints) -> MeasureResult {
    override fun invoke(layoutScope: MeasureScope, measurables: List<List<Measurable>>, constraints: Constraints): MeasureResult {
        // The description slot may be empty, but the separator and list slots must each hold
        // exactly one child, or single() throws.
        val problemDescriptionMeasurable = measurables[0].singleOrNull()
        val separatorMeasurable = measurables[1].single()
        val fixesListMeasurable = measurables[2].single()

        // All parts share the width of the widest of the description and the fixes list.
        val problemDescriptionWidth = problemDescriptionMeasurable?.maxIntrinsicWidth(constraints.maxHeight) ?: 0
        val fixesListWidth = fixesListMeasurable.maxIntrinsicWidth(constraints.maxHeight)
        val width = max(problemDescriptionWidth, fixesListWidth)
        // Minimum height is reset to zero so each part takes only the height it needs.
        val constraintsToRender = constraints.tighten(width, width).copy(minHeight = 0)

        val fixesListPlaceable = fixesListMeasurable.measure(constraintsToRender)
        val problemDescriptionPlaceable = problemDescriptionMeasurable?.measure(constraintsToRender)
        val separatorPlaceable = separatorMeasurable.measure(constraintsToRender)

        // For example, a list 120 px tall, a description of 80 px and a 1 px separator give a
        // height of 201. Without a description the height is just 120.
        val finalSize = IntSize(
            fixesListPlaceable.width,
            fixesListPlaceable.height + (problemDescriptionPlaceable?.let { it.height + separatorPlaceable.height } ?: 0),
        )

        return layoutScope.layout(constraints.constrainWidth(finalSize.width), constraints.constrainHeight(finalSize.height)) {
            PopupLayoutPlacement(problemDescriptionPlaceable, separatorPlaceable, fixesListPlaceable).invoke(this)
        }
    }
}
