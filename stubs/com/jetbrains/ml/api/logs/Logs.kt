/* Stand-in for the host's ML log fields (com.jetbrains.ml.api.logs): typed fields of an ML log entry and their values. */
package com.jetbrains.ml.api.logs

/** A field of an ML log entry. */
open class EventField<T>(val name: String, val description: () -> String) {
  infix fun with(value: T): EventPair<T> = EventPair(this, value)

  override fun toString(): String = name
}

class IntEventField(name: String, description: () -> String) : EventField<Int>(name, description)
class LongEventField(name: String, description: () -> String) : EventField<Long>(name, description)

/** A field's value. */
data class EventPair<T>(val field: EventField<T>, val value: T) {
  override fun toString(): String = "${field.name}=$value"
}
