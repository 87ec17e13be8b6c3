/*
 * Opens the preview only when the expanded flag is set and the entity's fix is not yet confirmed.
 * Once the fix is confirmed, the preview closes whatever the flag says.
 */
package fleet.frontend.code.daemon.ui

import noria.ClosureContext
import noria.StateCell

internal class AltEnterPreviewVisibleCompute(
    private val isPreviewExpanded: StateCell<Boolean>,
    private val altEnterState: AltEnterEntity,
) : (ClosureContext) -> Boolean {
    override fun invoke(closureContext: ClosureContext): Boolean =
      isPreviewExpanded.read() && !altEnterState.fixConfirmed
}
