/* Stand-in for the host's smart mode (fleet.common.smartMode): on while a language backend is attached. */
package fleet.common.smartMode

import kotlinx.coroutines.flow.MutableStateFlow

enum class SmartModeState { STOPPED, STARTING, RUNNING }

object SmartMode {
  val state: MutableStateFlow<SmartModeState> = MutableStateFlow(SmartModeState.STOPPED)

  /** The user's setting: whether smart mode runs (the shell follows it when it is set). */
  val enabled = fleet.common.settings.SettingsKey("smartMode.enabled", true, kotlinx.serialization.serializer<Boolean>())
}

fun smartModeState(): SmartModeState = SmartMode.state.value

fun canSmartModeBeTurnedOn(state: SmartModeState): Boolean = state == SmartModeState.STOPPED

/** What the user's "enable smart mode" does: the backend is attached, so smart mode runs. */
fun turnOnSmartMode() {
  SmartMode.state.value = SmartModeState.RUNNING
}
