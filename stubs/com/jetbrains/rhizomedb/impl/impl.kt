// Stand-in for the host's com.jetbrains.rhizomedb.impl package (entity type registration).
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

/** A plug-in's list of entity types; the host registers them when it loads the plug-in. */
interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}
