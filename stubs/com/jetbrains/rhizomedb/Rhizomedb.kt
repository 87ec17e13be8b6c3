/* Stand-in for the host's entity database (com.jetbrains.rhizomedb): reading a required attribute. */
package com.jetbrains.rhizomedb

/** The value of [attr], which must be set. */
fun <T> Entity.getRequired(attr: Attribute<T>): T =
  this[attr] ?: throw EntityDoesNotExistException("$this.${attr.name} is not set")

/** The value of [attr], null where it is not set. */
fun <T> Entity.getOptional(attr: Attribute<T>): T? = this[attr]
