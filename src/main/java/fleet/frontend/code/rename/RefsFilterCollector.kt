/*
 * Forwards each received value downstream unless, read as a location, it equals the rename
 * target's declaration location.
 */
package fleet.frontend.code.rename

import fleet.api.Location
import fleet.protocol.code.rename.RenameTarget

import kotlinx.coroutines.flow.FlowCollector

class RefsFilterCollector<T>(private val downstream: FlowCollector<T>, private val renameTarget: RenameTarget) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // A value that is not a Location throws ClassCastException here.
    val location = value as Location
    // the declaration itself is not passed on as a reference
    if (location != renameTarget.declaration.location) {
      downstream.emit(value)
    }
  }
}
