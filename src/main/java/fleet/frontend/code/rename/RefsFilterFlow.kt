/*
 * Wraps a location stream so that collecting it drops the rename target's own declaration
 * location.
 */
package fleet.frontend.code.rename

import fleet.api.Location
import fleet.protocol.code.rename.RenameTarget

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefsFilterFlow(private val upstream: Flow<Location>, private val renameTarget: RenameTarget) : Flow<Location> {
  override suspend fun collect(collector: FlowCollector<Location>) {
    // Each collect call subscribes to the upstream again, through a new filtering collector.
    upstream.collect(RefsFilterCollector(collector, renameTarget))
  }
}
