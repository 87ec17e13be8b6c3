/*
 * Shows the fix preview as a closeable popup. Whether it is open comes from a state built on the
 * expand flag and the entity's confirmation, and a setter writes changes back through both. The
 * popup body is the test-wrapped preview. An extra overlay renders the quick-fix popup from the
 * same entity, width and cursor-fix cells. Placement and direction switch on previewOnLeft, and
 * the exclusivity group id is passed through wrapped in PopupExclusivityGroupId.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.PopupDirection
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.state
import noria.ui.components.PopupExclusivityGroupId
import noria.ui.components.PopupPosition
import noria.ui.components.withCloseablePopup

internal class AltEnterPreviewContent(
    private val isPreviewExpanded: StateCell<Boolean>,
    private val altEnterState: AltEnterEntity,
    private val previewOnLeft: Boolean,
    private val ready: Boolean,
    private val widthState: StateCell<Dp>,
    private val cursorFix: StateCell<DaemonFix?>,
    private val previewPopupExclusivityGroupId: Int,
) : @Composable (NoriaContext) -> Unit {
    @Composable override fun invoke(overlayCtx: NoriaContext) {
        RTenterScope(overlayCtx, 100)
        // The popup is open only while the preview is expanded and the fix is unconfirmed. Changes
        // to this state go through AltEnterPreviewStateSetter rather than a plain write.
        val previewVisible = overlayCtx.state(
            RTclosure(
                captured = arrayOf(isPreviewExpanded, altEnterState),
                closure = AltEnterPreviewVisibleCompute(isPreviewExpanded, altEnterState)
            ),
            setter = AltEnterPreviewStateSetter(isPreviewExpanded, altEnterState)
        )
        RTexitScope(overlayCtx)
        // On the left the popup runs top to bottom; otherwise it sits below and runs left to
        // right. The 10 dp vertical offset applies in both cases.
        val position = PopupPosition(
            place = if (previewOnLeft) PopupPlace.Left else PopupPlace.Bottom,
            offset = DpOffset(0.dp, 10.dp),
            direction = if (previewOnLeft) PopupDirection.TopToBottom else PopupDirection.LeftToRight,
        )
        RTenterScope(overlayCtx, 104)
        // Both content lambdas build a fresh RTclosure on each call and list the same objects they
        // pass to the constructor as captured. The two unnamed false arguments sit between
        // position and focusPolicy.
        overlayCtx.withCloseablePopup(
            open = previewVisible,
            popupContent = { RTclosure(
                captured = arrayOf(isPreviewExpanded, ready, altEnterState, widthState, cursorFix),
                closure = AltEnterTestPreviewContent(
                    isPreviewExpanded,
                    ready,
                    altEnterState,
                    widthState,
                    cursorFix
                )
            ).invoke(this) },
            position = position,
            false,
            false,
            focusPolicy = PopupFocusPolicy.NonFocusable,
            exclusivityGroupId = PopupExclusivityGroupId(previewPopupExclusivityGroupId),
            extraOverlayContract = { RTclosure(
                captured = arrayOf(altEnterState, widthState, cursorFix),
                closure = AltEnterQuickFixPopupContent(altEnterState, widthState, cursorFix)
            ).invoke(this) }
        )
        RTexitScope(overlayCtx)
    }
}
