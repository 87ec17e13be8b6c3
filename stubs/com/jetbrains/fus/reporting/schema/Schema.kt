/*
 * Stand-in for the host's usage-statistics schema (com.jetbrains.fus.reporting.schema): event
 * groups, their events and the typed fields that an event carries.
 */
package com.jetbrains.fus.reporting.schema

import kotlin.properties.ReadOnlyProperty

/** A group of events that a feature logs, with its version. */
class EventLogGroup(val id: String, val version: Int, val type: Type, val description: String) {
  enum class Type { COUNTER, STATE }

  override fun toString(): String = id
}

/** A field of an event: its [name] in the log. */
open class EventField<T>(val name: String, val description: String) {
  override fun toString(): String = name
}

class LongEventField(name: String, description: String) : EventField<Long>(name, description)
class IntEventField(name: String, description: String) : EventField<Int>(name, description)
class BooleanEventField(name: String, description: String) : EventField<Boolean>(name, description)
class StringEventField(name: String, description: String) : EventField<String>(name, description)

object EventFields {
  fun Long(name: String, description: String): LongEventField = LongEventField(name, description)
  fun Int(name: String, description: String): IntEventField = IntEventField(name, description)
  fun Boolean(name: String, description: String): BooleanEventField = BooleanEventField(name, description)
  fun String(name: String, description: String): StringEventField = StringEventField(name, description)
}

/** The fields of an event, each declared `val x by field(SomeField)`. */
open class FieldListDescription {
  private val declared = mutableListOf<EventField<*>>()
  val fields: List<EventField<*>> get() = declared

  fun <T, F : EventField<T>> field(field: F): ReadOnlyProperty<Any?, F> {
    declared.add(field)
    return ReadOnlyProperty { _, _ -> field }
  }
}

/** An event of [group]: its [eventId]. */
open class EventId(val group: EventLogGroup, val eventId: String)

/** An event with the fields that [fields] describes. */
class VarargEventId<D : FieldListDescription>(group: EventLogGroup, eventId: String, val fields: () -> D) : EventId(group, eventId)

/** An event with one field. */
class EventId1<T>(group: EventLogGroup, eventId: String, val field: EventField<T>) : EventId(group, eventId)
