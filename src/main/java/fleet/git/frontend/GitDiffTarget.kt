package fleet.git.frontend

import andel.editor.CaretPosition
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.api.FileAddress
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.Oid
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.PairSerializer

/** What a revision diff tab compares. */
@Serializable
sealed interface GitDiffTarget {
  /** A commit against its first parent. */
  @Serializable
  data class Commit(val oid: Oid) : GitDiffTarget
}

/** Which files of a diff tab are expanded. */
@Serializable
sealed interface Expand {
  @Serializable
  data object All : Expand

  @Serializable
  data class Files(val files: List<FileAddress>) : Expand
}

object CaretsSerializer : KSerializer<Map<FileAddress, Pair<List<CaretPosition>, List<CaretPosition>>>> by MapSerializer(
  FileAddress.serializer(),
  PairSerializer(ListSerializer(CaretPosition.serializer()), ListSerializer(CaretPosition.serializer())),
)

/** One file changed by a revision; [oldPath] is set for renames and copies. Paths are worktree-relative. */
data class GitRevisionChange(val path: String, val status: GitFileStatus, val oldPath: String?)

class GitRevisionChangesEntity(override val eid: EID) : Entity {
  val repository: RepositoryEntity by RepositoryAttr
  val target: GitDiffTarget by TargetAttr
  val changes: List<GitRevisionChange> by ChangesAttr

  companion object : EntityType<GitRevisionChangesEntity>(GitRevisionChangesEntity::class, ::GitRevisionChangesEntity) {
    val RepositoryAttr = requiredRef<RepositoryEntity>("repository")
    val TargetAttr = requiredValue("target", GitDiffTarget.serializer())
    val ChangesAttr = requiredTransient<List<GitRevisionChange>>("changes")
  }
}

internal fun revisionChanges(repo: RepositoryEntity, target: GitDiffTarget): GitRevisionChangesEntity? =
  entityOnNonUniqueAttribute(GitRevisionChangesEntity.TargetAttr, target)?.takeIf { it.repository == repo }

internal fun findChanges(repo: RepositoryEntity, commit: GitCommitEntity): GitRevisionChangesEntity? =
  revisionChanges(repo, GitDiffTarget.Commit(commit.id))

/**
 * Loads the files the target changes (renames detected, a merge against its first parent) into the store, once per
 * repository and target.
 */
internal suspend fun loadRevisionChanges(
  pluginScope: PluginScope,
  repo: RepositoryEntity,
  worktree: FileAddress,
  target: GitDiffTarget,
) {
  if (revisionChanges(repo, target) != null) return
  val oid = when (target) {
    is GitDiffTarget.Commit -> target.oid.oid
  }
  val changes = revisionFiles(repo, worktree, oid)
  change {
    new(GitRevisionChangesEntity) {
      it[GitRevisionChangesEntity.RepositoryAttr] = repo
      it[GitRevisionChangesEntity.TargetAttr] = target
      it[GitRevisionChangesEntity.ChangesAttr] = changes
    }
  }
}

/** The files that the commit [oid] changes against its first parent. */
internal suspend fun revisionFiles(repo: RepositoryEntity, worktree: FileAddress, oid: String): List<GitRevisionChange> {
  val output = withGitRetrying(repo) { git ->
    git.run(worktree, "diff-tree", "-r", "--root", "-M", "--name-status", "--no-commit-id", "--diff-merges=first-parent", "-z", oid)
  }
  val fields = output.split('\u0000').filter { it.isNotEmpty() }
  val changes = ArrayList<GitRevisionChange>()
  var i = 0
  while (i < fields.size) {
    val status = GitFileStatus.fromLetter(fields[i][0]) ?: GitFileStatus.Modified
    if (status == GitFileStatus.Renamed || status == GitFileStatus.Copied) {
      changes.add(GitRevisionChange(fields[i + 2], status, fields[i + 1]))
      i += 3
    }
    else {
      changes.add(GitRevisionChange(fields[i + 1], status, null))
      i += 2
    }
  }
  return changes
}

/**
 * Opens the commit's diff tab. [address] is the worktree for the whole commit, or a file (or folder) in it, which is
 * then the one expanded.
 */
suspend fun GitCommitEntity.showCommitTab(address: FileAddress, opts: ShowOpts) {
  val worktree = repository.worktree
  showCommitTab(if (address == worktree) Expand.All else Expand.Files(listOf(address)), opts)
}

internal suspend fun GitCommitEntity.showCommitTab(expand: Expand, opts: ShowOpts) {
  val short = id.oid.take(8)
  val subject = meta?.message?.lines()?.first()
  navigate(
    gitRevisionDiffTabTypeId,
    GitRevisionDiffTabLocaion(
      title = subject?.let { "$short $it" } ?: short,
      tooltip = meta?.let { "${id.oid}\n${it.author.name} <${it.author.email}>" } ?: id.oid,
      statusBar = null,
      directory = repository.worktree,
      target = GitDiffTarget.Commit(id),
      expand = expand,
    ),
    opts,
  )
}
