/*
 * Stand-in for the host's usage statistics (fleet.common.fus): a plugin registers its event
 * groups; the events of registered groups are logged to a list that the shell's `events` prints.
 */
package fleet.common.fus

import com.jetbrains.fus.reporting.schema.EventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope

/** A logged event: its group, its id and its fields' values by name. */
data class LoggedEvent(val group: String, val event: String, val data: Map<String, Any?>) {
  override fun toString(): String = "$group $event " + data.entries.joinToString(", ", "{", "}") { "${it.key}=${it.value}" }
}

object EventLog {
  val groups: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  val logged: MutableList<LoggedEvent> = java.util.Collections.synchronizedList(mutableListOf())

  /** Logs the event where its group is registered. */
  fun log(group: EventLogGroup, event: String, data: Map<String, Any?>) {
    if (group.id in groups) logged.add(LoggedEvent(group.id, event, data))
  }
}

/** Registers the group that [group] gives (read now) with the statistics service [kind]. */
fun ContributionScope.eventLogGroup(group: () -> EventLogGroup, kind: FusApiKind) {
  val eventLogGroup = group()
  contribute("eventLogGroup", eventLogGroup.id, eventLogGroup)
  EventLog.groups.add(eventLogGroup.id)
}
