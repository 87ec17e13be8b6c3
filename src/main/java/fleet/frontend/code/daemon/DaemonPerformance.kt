/*
 * Reports each highlighting run of a document's daemon as a tracing span, in a loop that ends only
 * when the coroutine is cancelled.
 */
package fleet.frontend.code.daemon

import fleet.api.name
import fleet.common.document.locationFileAddress
import fleet.common.topology.fullPresentableName
import fleet.kernel.waitFor
import fleet.reporting.shared.tracing.spannedScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun reportDaemonPerformanceSpans(documentDaemonEntity: DocumentDaemonEntity) {
  while (true) {
    // Cancellation is checked once per run, before a new span opens.
    currentCoroutineContext().ensureActive()
    spannedScope("daemon highlighting", {
                   set("document", documentDaemonEntity.document.locationFileAddress?.name ?: "unknown")
                   set("daemon provider", documentDaemonEntity.daemonServiceProvider.fullPresentableName)
                 }) {
      // The span stays open until the entity reports finished, so its length covers one analysis.
      waitFor { documentDaemonEntity.finished }
    }

    // wait for the next analysis to start so that the same analysis is not reported twice
    waitFor { !documentDaemonEntity.finished }
  }
}
