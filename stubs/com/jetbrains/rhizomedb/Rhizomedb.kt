/* Stand-in for the host's entity database (com.jetbrains.rhizomedb): lookups written on the attribute. */
package com.jetbrains.rhizomedb

/** The entities whose attribute holds [value]. */
@JvmName("entitiesWith")
fun <E : Entity, T> EntityAttribute<E, T>.entities(value: T): Set<E> = entities(this, value)

/** An entity told of its deletion: [onRetract] runs while it still exists, its callback right after it is gone. */
interface RetractableEntity : Entity {
  fun onRetract(): Callback? = null

  fun interface Callback {
    fun afterRetract()
  }
}
