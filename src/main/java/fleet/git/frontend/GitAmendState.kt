/*
 * Stores, per repository, the amend's changes and whether they are loaded.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import kotlinx.serialization.builtins.serializer

data class GitAmendState(override val eid: Int) : Entity {
  val repository: RepositoryEntity by RepositoryAttr
  val changes: List<GitDelta> by ChangesAttr
  val isLoaded: Boolean by IsLoadedAttr

  companion object : EntityType<GitAmendState>(GitAmendState::class, ::GitAmendState) {
    /**
     * Unique, so one amend state per repository; deleting the repository deletes this state too.
     */
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    /**
     * Held as a transient value rather than serialized, unlike isLoaded.
     */
    val ChangesAttr = requiredTransient<List<GitDelta>>("changes")
    val IsLoadedAttr = requiredValue("isLoaded", Boolean.serializer())
  }
}
