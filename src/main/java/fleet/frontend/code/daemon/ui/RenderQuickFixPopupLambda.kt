package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.compose.foundation.produceCell
import fleet.compose.theme.components.progressIndicators.CompoundProgressIndicator
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.events.inputHandler
import noria.ui.withModifier

internal class RenderQuickFixPopupLambda(
             private val altEnterState: AltEnterEntity,
             private val enableSpeedSearch: Boolean,
             private val withSpeedSearch: Boolean,
             private val cursorFix: StateCell<DaemonFix?>,
             private val widthState: StateCell<Dp>,
) : Lambda<Unit>(2),
    Function2<NoriaContext, CompoundProgressIndicator, Unit> {

    override fun invoke(context: NoriaContext, progressIndicator: CompoundProgressIndicator) {
        val mainPartBuilder = RTclosure(
            arrayOf(altEnterState, progressIndicator, enableSpeedSearch, withSpeedSearch, cursorFix),
            MainPartBuilder(altEnterState, progressIndicator, enableSpeedSearch, withSpeedSearch, cursorFix),
        )
        val footerBuilder = RTclosure(arrayOf(), FooterBuilder)
        RTenterScope(context, 152)
        val fixConfirmedFirstStepState = context.produceCell(
            arrayOf(altEnterState.fixConfirmed),
            altEnterState.fixConfirmed,
            producer = FixConfirmedFirstStepState(altEnterState, null),
        )
        RTexitScope(context)
        val fixConfirmedFirstStep: Boolean = fixConfirmedFirstStepState.read()
        RTenterScope(context, 153)
        val fixConfirmedSecondStepState = context.produceCell(
            arrayOf(fixConfirmedFirstStep),
            fixConfirmedFirstStep,
            producer = FixConfirmedSecondStepState(fixConfirmedFirstStep, null),
        )
        RTexitScope(context)
        val fixConfirmedSecondStep: Boolean = fixConfirmedSecondStepState.read()
        val applyingFixBuilder = RTclosure(
            arrayOf(fixConfirmedSecondStepState),
            ApplyingFixBuilder(fixConfirmedSecondStepState),
        )
        val applyingFixTextBuilder = RTclosure(arrayOf(), ApplyingFixTextBuilder)
        // Rebuild AltEnter content according to state ([fixConfirmedFirstStep], [fixConfirmedSecondStep]).
        // The input handler is attached to [modifier] only once the first confirmation step is reached.
        RTenterScope(context, 161)
        val modifier = if (fixConfirmedFirstStep) Modifier.inputHandler(
            RTclosure(arrayOf(altEnterState), FixConfirmedInputHandler(altEnterState))
        )
        else Modifier
        withModifier(
            context,
            modifier.widthIn(popupMinWidth, popupMaxWidth),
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
                QuickFixPopupContent(
                    mainPartBuilder,
                    footerBuilder,
                    applyingFixBuilder,
                    applyingFixTextBuilder,
                    widthState,
                    fixConfirmedFirstStep,
                    fixConfirmedSecondStep,
                ),
            ),
        )
        RTexitScope(context)
    }
}
