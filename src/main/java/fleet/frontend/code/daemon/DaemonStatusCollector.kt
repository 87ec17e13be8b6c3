/*
 * Flow collector that reacts to daemon status notifications for one document. Each value is first
 * trace-logged with the service provider's full name. UPDATE then fetches analysis results for the
 * document, and ANALYZING records an analyzing change for it in the kernel.
 */
package fleet.frontend.code.daemon

import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.fullPresentableName
import fleet.kernel.change
import fleet.protocol.code.daemon.DaemonStatus

import kotlinx.coroutines.flow.FlowCollector

class DaemonStatusCollector(private val documentDaemonEntity: DocumentDaemonEntity,
                            private val daemonServiceProvider: ServiceProviderEntity)
  : FlowCollector<DaemonStatus> {
  override suspend fun emit(value: DaemonStatus) {
    DocumentDaemonEntity.logger.trace { "DaemonSub: Notification $value. From ${daemonServiceProvider.fullPresentableName}" }
    when (value) {
      DaemonStatus.UPDATE -> {fetchAnalysisResults(documentDaemonEntity)}
      DaemonStatus.ANALYZING -> change(AnalyzingChange(documentDaemonEntity))
    }
  }
}
