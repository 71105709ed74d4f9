package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.frontend.icons.IconKeys
import fleet.git.protocol.VcsUser
import kotlinx.collections.immutable.PersistentSet
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A git repository found at [worktree]: its HEAD (a branch, or a commit when detached), remote
 * names, an operation git has left in progress, the configured user and the authors seen in its log.
 */
data class RepositoryEntity(override val eid: EID) : Entity {
  val worktree: FileAddress by worktreeAttr
  val head: GitRefEntity by headAttr
  val remotes: List<String> by remotesAttr
  val inProgressOperation: GitOperation? by inProgressOperationAttr
  val gitUser: VcsUser? by gitUserAttr
  val authors: PersistentSet<VcsUser> by authorsAttr

  companion object : EntityType<RepositoryEntity>(RepositoryEntity::class, ::RepositoryEntity) {
    val worktreeAttr = requiredValue("worktree", FileAddress.serializer())
    val headAttr = requiredRef<GitRefEntity>("head")
    val remotesAttr = requiredValue("remotes", ListSerializer(String.serializer()))
    val inProgressOperationAttr = optionalValue("inProgressOperation", GitOperation.serializer())
    val gitUserAttr = optionalValue("gitUser", VcsUser.serializer())
    val authorsAttr = requiredTransient<PersistentSet<VcsUser>>("authors")
  }
}

/** An operation that stopped half way, found by the file git keeps for it in the git dir. */
@Serializable
enum class GitOperation(val headFile: String, val title: String) {
  Merge("MERGE_HEAD", "Merging"),
  Rebase("REBASE_HEAD", "Rebasing"),
  CherryPick("CHERRY_PICK_HEAD", "Cherry-picking"),
  Revert("REVERT_HEAD", "Reverting");

  fun toHeaderData(): HeaderData = HeaderData(title, "$title is in progress: resolve the conflicts to continue", IconKeys.warning)
}

/** The repositories found so far, ordered by their worktree path. */
fun repositories(): List<RepositoryEntity> = RepositoryEntity.all().sortedBy { it.worktree.path }

fun repositoryOf(worktree: FileAddress): RepositoryEntity? = RepositoryEntity.all().firstOrNull { it.worktree == worktree }
