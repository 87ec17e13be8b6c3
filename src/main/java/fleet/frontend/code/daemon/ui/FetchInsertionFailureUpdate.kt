/*
 * Records a failed insertion fetch for a fix; the map key is the fix combined with the preselected
 * dialogs, so each settings variant keeps its own result.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.protocol.code.daemon.DaemonApi

internal class FetchInsertionFailureUpdate(private val state: AltEnterEntity, private val daemonFix: DaemonFix, private val preselectedDialogs: List<DaemonApi.DialogInfo>?, private val e: Throwable) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    // Throws IllegalArgumentException if the entity is gone, so this must only run while the
    // entity still exists.
    require(state.exists())
    val fixWithNewSettings = daemonFix.withSettings(preselectedDialogs)
    changeScope.set(state, AltEnterEntity.fetchedInsertionsAttr,
                    state.fetchedInsertions.put(fixWithNewSettings, IntentionResultState(
                      lastSuccessfulResult = state.fetchedInsertions[fixWithNewSettings]?.lastSuccessfulResult,
                      throwable = e
                    )))
  }
}
