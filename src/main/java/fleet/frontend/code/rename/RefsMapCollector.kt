/*
 * Emits the location of each received usage to the downstream collector, one for one.
 */
package fleet.frontend.code.rename

import fleet.api.Location
import fleet.protocol.code.navigation.Usage

import kotlinx.coroutines.flow.FlowCollector

class RefsMapCollector<T>(private val downstream: FlowCollector<Location>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    downstream.emit((value as Usage).location)
  }
}
