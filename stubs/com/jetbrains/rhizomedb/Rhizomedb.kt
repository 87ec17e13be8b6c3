/* Stand-in for the host's entity database (com.jetbrains.rhizomedb): reading a required attribute. */
package com.jetbrains.rhizomedb

/** The value of [attr], which must be set. */
fun <T> Entity.getRequired(attr: Attribute<T>): T =
  this[attr] ?: throw EntityDoesNotExistException("$this.${attr.name} is not set")

/** What a change can delete besides entities (a registration held outside the database). */
interface Deletable {
  fun delete(changeScope: ChangeScope)
}

/** The value of [attr], null where it is not set. */
fun <T> Entity.getOptional(attr: Attribute<T>): T? = this[attr]
