/*
 * Gives the commit, branch and branches-state entity types to rhizomedb as one list, which is
 * rebuilt each time entityTypes is read.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GitLogEntitiesEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(
      GitCommitEntity,
      GitBranchEntity,
      GitBranchesState
    )
  }
}
