/*
 * Keeps a history tab's filter state as a database entity whose one attribute is the optional
 * selected repository address.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress

class GitHistoryTabFiltersStateEntity(override val eid: Int) : Entity {
  companion object : EntityType<GitHistoryTabFiltersStateEntity>(
    GitHistoryTabFiltersStateEntity::class,
    ::GitHistoryTabFiltersStateEntity,
  ) {
    /**
     * Optional, so an Empty location leaves no repository selected.
     */
    val SelectedRepositoryAttr = optionalValue("selectedRepository", FileAddress.serializer())
  }
  val selectedRepository by SelectedRepositoryAttr
}
