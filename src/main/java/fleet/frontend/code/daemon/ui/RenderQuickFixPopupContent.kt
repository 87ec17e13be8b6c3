/*
 * Lays out the content of the alt-enter quick-fix popup. It builds four builders (the main fix
 * list with speed search and cursor fix, the footer, the applying-fix indicator and the
 * applying-fix text) and hands them to QuickFixLayoutContent together with two confirmation flags.
 * The first flag follows altEnterState.fixConfirmed, and the second follows the first, so the two
 * steps always change in that order. From the first step on, an input handler from
 * neutralizeDaemonAltEnterFix wraps the content, and the width stays between popupMinWidth and
 * popupMaxWidth.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.compose.foundation.produceCell
import fleet.compose.theme.components.progressIndicators.CompoundProgressIndicator
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.events.inputHandler
import noria.ui.withModifier

/**
 * cursorFix and widthState are cells shared with the main part and the layout, so they keep their
 * value across rebuilds.
 */
internal class RenderQuickFixPopupContent(
             private val altEnterState: AltEnterEntity,
             private val enableSpeedSearch: Boolean,
             private val withSpeedSearch: Boolean,
             private val cursorFix: StateCell<DaemonFix?>,
             private val widthState: StateCell<Dp>,
) : @Composable (NoriaContext, CompoundProgressIndicator) -> Unit {

    @Composable override fun invoke(context: NoriaContext, progressIndicator: CompoundProgressIndicator) {
        val mainPartBuilder: @Composable NoriaContext.() -> Unit = RTclosure(
            arrayOf(altEnterState, progressIndicator, enableSpeedSearch, withSpeedSearch, cursorFix),
            { with(MainPartBuilder(altEnterState, progressIndicator, enableSpeedSearch, withSpeedSearch, cursorFix)) { invoke() } },
        )
        // The footer captures no values, so its capture list is empty.
        val footerBuilder: @Composable NoriaContext.() -> Unit = { RTclosure(arrayOf(), AltEnterFooterBuilder).invoke(this) }
        RTenterScope(context, 152)
        // The cell is keyed on altEnterState.fixConfirmed and also starts from it, so it is
        // produced again whenever that value changes.
        val fixConfirmedFirstStepState = context.produceCell(
            arrayOf(altEnterState.fixConfirmed),
            altEnterState.fixConfirmed,
            producer = { fixConfirmedFirstStepState(altEnterState) },
        )
        RTexitScope(context)
        val fixConfirmedFirstStep: Boolean = fixConfirmedFirstStepState.read()
        RTenterScope(context, 153)
        // The second step is keyed on the value read from the first, so the first cell must be
        // read before this one is built.
        val fixConfirmedSecondStepState = context.produceCell(
            arrayOf(fixConfirmedFirstStep),
            fixConfirmedFirstStep,
            producer = { fixConfirmedSecondStepState(fixConfirmedFirstStep) },
        )
        RTexitScope(context)
        val fixConfirmedSecondStep: Boolean = fixConfirmedSecondStepState.read()
        // The applying-fix builder receives the second-step cell itself rather than its value, so
        // it can read the cell when it draws.
        val applyingFixBuilder: @Composable NoriaContext.() -> Unit = { RTclosure(
            arrayOf(fixConfirmedSecondStepState),
            ApplyingFixBuilder(fixConfirmedSecondStepState),
        ).invoke(this) }
        val applyingFixTextBuilder: @Composable NoriaContext.() -> Unit = { RTclosure(arrayOf(), ApplyingFixTextBuilder()).invoke(this) }
        // Rebuild AltEnter content according to state ([fixConfirmedFirstStep], [fixConfirmedSecondStep]).
        // The input handler is attached to [modifier] only once the first confirmation step is reached.
        RTenterScope(context, 161)
        val modifier = if (fixConfirmedFirstStep) Modifier.inputHandler(
            RTclosure(arrayOf(altEnterState), neutralizeDaemonAltEnterFix(altEnterState))
        )
        else Modifier
        // The width limits apply at every step, whether or not the input handler is attached.
        context.withModifier(
            modifier.widthIn(popupMinWidth, popupMaxWidth),
        ) {
            // The layout gets the builders and both flags; every value it uses is listed among the
            // captures.
            RTclosure(
                arrayOf(
                    mainPartBuilder,
                    footerBuilder,
                    applyingFixBuilder,
                    applyingFixTextBuilder,
                    widthState,
                    fixConfirmedFirstStep,
                    fixConfirmedSecondStep,
                ),
                QuickFixLayoutContent(
                    mainPartBuilder,
                    footerBuilder,
                    applyingFixBuilder,
                    applyingFixTextBuilder,
                    widthState,
                    fixConfirmedFirstStep,
                    fixConfirmedSecondStep,
                ),
            ).invoke(this)
        }
        // This closes the scope that was opened before the modifier was chosen.
        RTexitScope(context)
    }
}
