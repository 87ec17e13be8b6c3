/*
 * Composes the alt-enter popup body in three stages. First it memoizes whether the cursor fix has
 * a successful result. Next it builds a modifier that holds that readiness as test data, plus two
 * context actions. Last it renders the preview content inside that modifier. The readiness Boolean
 * is handed by value into the preview closure and listed among its captured objects, so the
 * preview sees the value computed in the first stage. Each RTenterScope is paired with an
 * RTexitScope before the next stage starts.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.memo
import noria.model.buildAction
import noria.ui.components.PopupExclusivityGroupId
import noria.ui.core.contextActions
import noria.ui.core.testData
import noria.ui.withModifier

internal class AltEnterPopupContent(
    private val cursorFix: StateCell<DaemonFix?>,
    private val altEnterState: AltEnterEntity,
    private val isPreviewExpanded: StateCell<Boolean>,
    private val previewOnLeft: Boolean,
    private val widthState: StateCell<Dp>,
    private val previewPopupExclusivityGroupId: Int,
    private val pluginScope: PluginScope,
) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(componentContext: NoriaContext) {
        RTenterScope(componentContext, 99)
        // RTclosure pairs the readiness check with the objects it reads, cursorFix and
        // altEnterState, matching the check's constructor arguments.
        val ready = componentContext.memo(
            RTclosure(
                captured = arrayOf(cursorFix, altEnterState),
                closure = AltEnterFixReadyCheck(cursorFix, altEnterState)
            )
        )
        RTexitScope(componentContext)
        RTenterScope(componentContext, 105)
        // The result-ready test key is attached only when ready is true, so tests can wait for a
        // fetched result. The actions toggle the preview flag and apply the fix through
        // pluginScope.
        val preparedModifier = Modifier
            .let { if (ready) it.testData(altEnterTestResultReadyKey, Unit) else it }
            .contextActions(
                buildAction(
                    AltEnterActionIds.TogglePreview.id,
                    "Toggle Quick Fixes Preview",
                    AltEnterTogglePreviewAction(isPreviewExpanded),
                ),
                buildAction(
                    AltEnterActionIds.ApplyQuickFix.id,
                    "Apply Fix",
                    AltEnterApplyFixAction(altEnterState, pluginScope),
                ),
            )

        // The captured array mirrors the constructor arguments, except the group id is wrapped in
        // PopupExclusivityGroupId here and passed raw to the constructor.
        val testPreviewContent = RTclosure(
            captured = arrayOf(
                isPreviewExpanded,
                altEnterState,
                previewOnLeft,
                ready,
                widthState,
                cursorFix,
                PopupExclusivityGroupId(previewPopupExclusivityGroupId)
            ),
            closure = AltEnterPreviewContent(
                isPreviewExpanded,
                altEnterState,
                previewOnLeft,
                ready,
                widthState,
                cursorFix,
                previewPopupExclusivityGroupId
            )
        )

        // The preview content runs inside the prepared modifier, so it falls under the test data
        // and both context actions.
        componentContext.withModifier(preparedModifier) { testPreviewContent.invoke(this) }
        RTexitScope(componentContext)
    }
}
