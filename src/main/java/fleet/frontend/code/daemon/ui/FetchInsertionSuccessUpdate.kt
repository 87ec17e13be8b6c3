package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.protocol.code.daemon.DaemonApi

/** Records what the fix does with the preselected settings as the latest result for them. */
internal class FetchInsertionSuccessUpdate(private val state: AltEnterEntity, private val daemonFix: DaemonFix, private val result: DaemonApi.QuickFixResponse, private val preselectedDialogs: List<DaemonApi.DialogInfo>?) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    require(state.exists())
    changeScope.set(state, AltEnterEntity.fetchedInsertionsAttr,
                    state.fetchedInsertions.put(daemonFix.withSettings(preselectedDialogs), IntentionResultState(lastSuccessfulResult = result, throwable = null)))
  }
}
