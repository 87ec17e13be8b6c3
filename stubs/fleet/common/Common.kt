/* Stand-in for the host's shared logging of usage-statistics events (fleet.common). */
package fleet.common

import com.jetbrains.fus.reporting.schema.EventField
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.VarargEventId
import fleet.common.fus.EventLog

/** Logs [event] with its field's [value]. */
fun <T> log(event: EventId1<T>, value: T) {
  EventLog.log(event.group, event.eventId, mapOf(event.field.name to value))
}

/** Logs [event] with the values of its fields. */
fun log(event: VarargEventId<*>, vararg values: Pair<EventField<*>, Any?>) {
  EventLog.log(event.group, event.eventId, values.associate { (field, value) -> field.name to value })
}
