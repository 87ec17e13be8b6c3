/*
 * Requests for the completion queue: cancel the ongoing completion, schedule one at a captured
 * offset with smart, auto-popup and force-restart flags, or open a popup prefilled with basic
 * items over a captured selection.
 */
package fleet.frontend.code.completion

import andel.operation.CapturedOffset
import andel.operation.CapturedTextRange
import fleet.protocol.code.completion.CompletionItem

sealed class CompletionQueueRequest {
  data object CancelOngoingCompletion : CompletionQueueRequest()
  data class Schedule(
    val completionCapturedOffset: CapturedOffset,
    val smart: Boolean,
    val autoPopup: Boolean,
    val forceRestart: Boolean,
  ) : CompletionQueueRequest()

  data class OpenPrefilled(
    val selection: CapturedTextRange,
    val items: List<CompletionItem.Basic>,
  ) : CompletionQueueRequest()
}
