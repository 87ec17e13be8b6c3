package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.delay
import noria.ui.core.OffshoreContext

internal suspend fun OffshoreContext.fixConfirmedFirstStepState(altEnterState: AltEnterEntity): Boolean {
  // Checks the confirmation only after a short delay.
  delay(200 )
  return altEnterState.exists() && altEnterState.fixConfirmed
}
