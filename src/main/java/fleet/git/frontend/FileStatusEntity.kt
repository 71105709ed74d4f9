package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.git.protocol.GitFileStatus

/** A changed file of [repository] as `git status` reports it: its change in the index ([staged]) and in the worktree ([unstaged]). */
data class FileStatusEntity(override val eid: EID) : Entity {
  val address: FileAddress by addressAttr
  val repository: RepositoryEntity by repositoryAttr
  val staged: GitFileStatus? by stagedAttr
  val unstaged: GitFileStatus? by unstagedAttr

  /** One status for the file: a conflict first, then the index change, then the worktree one. */
  fun toSimpleStatus(): GitFileStatus = when {
    staged == GitFileStatus.Conflict || unstaged == GitFileStatus.Conflict -> GitFileStatus.Conflict
    else -> staged ?: unstaged ?: GitFileStatus.Modified
  }

  companion object : EntityType<FileStatusEntity>(FileStatusEntity::class, ::FileStatusEntity) {
    val addressAttr = requiredValue("address", FileAddress.serializer())
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val stagedAttr = optionalValue("staged", GitFileStatus.serializer())
    val unstagedAttr = optionalValue("unstaged", GitFileStatus.serializer())
  }
}

