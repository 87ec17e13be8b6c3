/*
 * Tells whether the fix at the cursor already has a fetched result: it pairs the fix with its
 * current settings, looks that pair up in fetchedInsertions, and returns true only when
 * lastSuccessfulResult is set.
 */
package fleet.frontend.code.daemon.ui

import noria.NoriaContext
import noria.StateCell

internal class AltEnterFixReadyCheck(
    private val cursorFix: StateCell<DaemonFix?>,
    private val altEnterState: AltEnterEntity,
) : (NoriaContext) -> Boolean {
    override fun invoke(compCtx: NoriaContext): Boolean {
        val fix = cursorFix.read()

        // A null cursor fix, a missing lookup entry, or an entry with no successful result all
        // give false.
        return fix?.let {
            val fixWithSettings = it.withSettings(altEnterState.currentFixSettings[it])
            val intentionResult = altEnterState.fetchedInsertions[fixWithSettings]
            intentionResult?.lastSuccessfulResult != null
        } ?: false
    }
}
