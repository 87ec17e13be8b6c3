/*
 * Measures four single-child slots in a fixed order: main part, footer, applying-fix overlay and
 * applying-fix text. The resulting placeables go to PopupPartsPlacement. The footer width comes
 * from widthState, which the same pass then overwrites with the main part's measured width. A
 * change in that width therefore reaches the footer on the next measurement. Each overlay is
 * measured only when its step flag is true, and then to exactly the combined size; otherwise null
 * is passed.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.tighten
import noria.NoriaContext
import noria.StateCell
import noria.set

// Lays out the main part with the footer below it, plus the optional "applying fix" overlays on top.
internal class QuickFixLayoutContent(
  private val mainPartBuilder: @Composable NoriaContext.() -> Unit,
  private val footerBuilder: @Composable NoriaContext.() -> Unit,
  private val applyingFixBuilder: @Composable NoriaContext.() -> Unit,
  private val applyingFixTextBuilder: @Composable NoriaContext.() -> Unit,
  private val widthState: StateCell<Dp>,
  private val fixConfirmedFirstStep: Boolean,
  private val fixConfirmedSecondStep: Boolean): @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(cx: NoriaContext) {
    val measurePolicy = MultiContentMeasurePolicy { measurables, constraints ->
        // The footer is stretched to the last stored width of the main part,
        // and the main part gets the height left over by the footer.
        val mainPartMeasure = measurables[0].single()
        val footerMeasure = measurables[1].single()
        val applyingFixMeasure = measurables[2].single()
        val applyingFixTextMeasure = measurables[3].single()
        // Both width bounds equal the stored width, so a stored 300 dp forces a 300 dp footer
        // whatever its content.
        val footerPlaceable = footerMeasure.measure(
          constraints.tighten(
            minWidth = widthState.read().roundToPx(),
            maxWidth = widthState.read().roundToPx()))
        val mainPartPlaceable = constraints
            .tighten(maxWidth=constraints.maxWidth)
            .let { mainPartMeasure.measure(it.copy(minHeight = 0, maxHeight = it.maxHeight - footerPlaceable.height)) }
        val width = mainPartPlaceable.width
        val height = mainPartPlaceable.height + footerPlaceable.height
        // update layout width
        set(widthState, width.toDp())
        val quickFixProgressLayoutW =
          if (fixConfirmedFirstStep) {
            applyingFixMeasure.measure(constraints = Constraints.fixed(width = width, height = height))
          } else null
        val quickFixTextLayoutW =
          if (fixConfirmedSecondStep){
            applyingFixTextMeasure.measure(constraints = Constraints.fixed(width = width, height = height))
          } else null

        // The combined size is clamped to the incoming constraints before it is reported.
        layout(constraints.constrainWidth(width), constraints.constrainHeight(height), placementBlock = PopupPartsPlacement(
          mainPartPlaceable, footerPlaceable, quickFixProgressLayoutW, quickFixTextLayoutW
        ))

    }

    with(cx) {
      // The order of this list must match the indices 0 to 3 read in measurePolicy.
      Layout(listOf(mainPartBuilder, footerBuilder, applyingFixBuilder, applyingFixTextBuilder),
        measurePolicy=measurePolicy)
    }
  }

}
