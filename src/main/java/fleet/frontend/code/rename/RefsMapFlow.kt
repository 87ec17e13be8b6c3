/*
 * Turns a stream of usages into a stream of their locations, mapping each usage as it is
 * collected.
 */
package fleet.frontend.code.rename

import fleet.api.Location
import fleet.protocol.code.navigation.Usage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefsMapFlow(private val upstream: Flow<Usage>) : Flow<Location> {
  override suspend fun collect(collector: FlowCollector<Location>) {
    upstream.collect(RefsMapCollector(collector))
  }
}
