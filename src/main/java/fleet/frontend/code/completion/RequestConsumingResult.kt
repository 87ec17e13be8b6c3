/*
 * Sends one completion queue request to its handler: a cancel request kills any earlier completion
 * for the editor, and open-prefilled and schedule requests go to their own processing functions.
 */
package fleet.frontend.code.completion

import fleet.common.document.EditorEntity
import fleet.kernel.plugins.PluginScope

suspend fun requestConsumingResult(request: CompletionQueueRequest, editor: EditorEntity, pluginScope: PluginScope) {
  // The trace is written before the request is handled, so a request that later fails still
  // appears in the trace log.
  CompletionSessionEntity.logger.trace { "CompletionRequestQueueEntity: processing request $request" }
  when (request) {
    CompletionQueueRequest.CancelOngoingCompletion -> suspendingKillPreviousCompletionIfApplicable(editor)
    is CompletionQueueRequest.OpenPrefilled -> processOpenPrefilledCompletionRequest(editor, request, pluginScope)
    is CompletionQueueRequest.Schedule -> processScheduleCompletionRequest(editor, request, pluginScope)
  }
}
