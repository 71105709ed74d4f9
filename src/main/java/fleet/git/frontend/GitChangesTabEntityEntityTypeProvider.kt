/*
 * Registers the Git changes tab, sync lists and commit message entity types through a single
 * provider.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object GitChangesTabEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() = listOf(
    GitChangesTabEntity,
    GitSyncListsEntity,
    GitCommitMessageEntity
  )
}
