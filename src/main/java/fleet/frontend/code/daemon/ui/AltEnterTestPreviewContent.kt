/*
 * Wraps the preview popup body in test data so tests can observe it. The preview-shown key records
 * the current expanded flag, and the result-ready key is added only when ready is true. The
 * wrapped content is AltEnterPreviewPopupContent, built from the same entity and cells.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.core.testData
import noria.ui.withModifier

internal class AltEnterTestPreviewContent(
    private val isPreviewExpanded: StateCell<Boolean>,
    private val ready: Boolean,
    private val altEnterState: AltEnterEntity,
    private val widthState: StateCell<Dp>,
    private val cursorFix: StateCell<DaemonFix?>,
) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(useModifierCtx: NoriaContext) {
        RTenterScope(useModifierCtx, 102)
        // The expanded cell is read at composition, so the recorded flag is the cell's value at
        // that moment. ready is a plain Boolean, fixed when the parent built this object.
        val flaggedMod = Modifier
            .testData(altEnterTestPreviewShownKey, isPreviewExpanded.read())
            .let { if (ready) it.testData(altEnterTestResultReadyKey, Unit) else it }
        useModifierCtx.withModifier(
            flaggedMod,
        ) {
            RTclosure(
                captured = arrayOf(altEnterState, widthState, cursorFix),
                closure = AltEnterPreviewPopupContent(altEnterState, widthState, cursorFix)
            ).invoke(this)
        }
        RTexitScope(useModifierCtx)
    }
}
