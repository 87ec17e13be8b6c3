/* Stand-in for the host's entity-type discovery: a provider names entity types that the host registers. */
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}
