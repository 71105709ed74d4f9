/*
 * Registers the entity types for git history tabs: the tab itself, its filters state and the log
 * view settings.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GitHistoryTabEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(
      GitHistoryTabEntity,
      GitHistoryTabFiltersStateEntity,
      GitLogViewSettingsEntity
    )
}
