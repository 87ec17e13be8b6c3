/*
 * Turns each emitted builder into a snapshot of its current item values, copied into a list when
 * the builder is emitted.
 */
package fleet.frontend.code.symbols

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotsFlow(private val source: Flow<SnapshotBuilder>) : Flow<Snapshot> {
  override suspend fun collect(collector: FlowCollector<Snapshot>) {
    source.collect { builder -> collector.emit(Snapshot(builder.items.values.toList())) }
  }
}
