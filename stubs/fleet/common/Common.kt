/* Stand-in for the host's usage statistics (fleet.common): logged events are kept in a list. */
package fleet.common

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
