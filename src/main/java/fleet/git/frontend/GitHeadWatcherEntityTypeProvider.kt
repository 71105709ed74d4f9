/*
 * Registers VcsContentEntity as the only entity type this provider supplies to the database.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GitHeadWatcherEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(VcsContentEntity)
}
