/* Stand-in for the host's usage-statistics connector (fleet.dock.connectors.fus): registering a group's events, and where a group is sent. */
package fleet.dock.connectors.fus

import com.jetbrains.fus.reporting.schema.EventField
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.VarargEventId

/** Which statistics service a group goes to. */
enum class FusApiKind { Main }

fun <D : FieldListDescription> EventLogGroup.registerEvent(eventId: String, fields: () -> D): VarargEventId<D> = VarargEventId(this, eventId, fields)

fun <T> EventLogGroup.registerEvent(eventId: String, field: EventField<T>): EventId1<T> = EventId1(this, eventId, field)
