/*
 * Database entity for a git history tab, which refers to an optional commit list and a required
 * filters state.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

class GitHistoryTabEntity(override val eid: Int) : Entity {

  val list: GitCommitListEntity? by ListAttr

  val filters: GitHistoryTabFiltersStateEntity by FiltersAttr

  companion object : EntityType<GitHistoryTabEntity>(GitHistoryTabEntity::class, ::GitHistoryTabEntity) {
    /**
     * Both references carry CASCADE_DELETE; list may be unset and read as null, while filters must
     * always be present.
     */
    val ListAttr = optionalRef<GitCommitListEntity>("list", RefFlags.CASCADE_DELETE)
    val FiltersAttr = requiredRef<GitHistoryTabFiltersStateEntity>("filters", RefFlags.CASCADE_DELETE)
  }
}
