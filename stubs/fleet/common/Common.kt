/* Stand-in for the host's usage statistics (fleet.common): logged events are kept in a list. */
package fleet.common

import com.jetbrains.fus.reporting.schema.EventField
import com.jetbrains.fus.reporting.schema.EventId1
import com.jetbrains.fus.reporting.schema.VarargEventId
import fleet.common.fus.EventLog

/** An event of the usage statistics: its group and name. */
data class UsageEvent(val group: String, val name: String) {
  override fun toString(): String = "$group.$name"
}

object LoggedEvents {
  val events: MutableList<Any> = java.util.Collections.synchronizedList(mutableListOf())
}

/** Logs [event]. */
fun log(event: Any) {
  LoggedEvents.events.add(event)
}

/** Logs [event] with its field's [value]. */
fun <T> log(event: EventId1<T>, value: T) {
  EventLog.log(event.group, event.eventId, mapOf(event.field.name to value))
}

/** Logs [event] with the values of its fields. */
fun log(event: VarargEventId<*>, vararg values: Pair<EventField<*>, Any?>) {
  EventLog.log(event.group, event.eventId, values.associate { (field, value) -> field.name to value })
}
