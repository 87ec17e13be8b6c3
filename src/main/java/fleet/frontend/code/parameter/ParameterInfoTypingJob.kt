/*
 * Waits the auto-popup delay from frontend settings, then shows parameter info for the typing
 * event's editor with autoPopup set.
 */
package fleet.frontend.code.parameter

import fleet.frontend.code.completion.autoPopupDelay
import fleet.frontend.editor.actions.TypingEventArgumentsProvider
import fleet.frontend.settings.queryFrontendSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ParameterInfoTypingJob(
  private val argumentsProvider: TypingEventArgumentsProvider
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // The delay is read from settings on every run, so a changed setting applies to later jobs.
    delay(queryFrontendSettings(autoPopupDelay))
    performShowParameterInfo(argumentsProvider.editor, autoPopup = true)
  }
}
