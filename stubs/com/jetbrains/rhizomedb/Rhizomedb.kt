/* Stand-in for the host's entity database (com.jetbrains.rhizomedb): lookups written on the attribute. */
package com.jetbrains.rhizomedb

/** The entities whose attribute holds [value]. */
@JvmName("entitiesWith")
fun <E : Entity, T> EntityAttribute<E, T>.entities(value: T): Set<E> = entities(this, value)
