/*
 * Turns git's view of a worktree into store entities; discovery and refresh both go through
 * loadRepository. That function does every git read first and then writes in one change: the
 * RepositoryEntity, branch entities with their tip commits, HEAD, file status entities and the
 * branches state's load time. Branch and file entities that git no longer reports are deleted in
 * that same change.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.git.common.GitBinary
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsBranch
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsUser
import fleet.git.protocol.message
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.CancellationException
import java.io.File

/** Looks for the repository that holds [folder] and loads its state into the store. */
suspend fun discoverRepository(pluginScope: PluginScope, folder: FileAddress): DiscoveryResult = try {
  // toplevel resolves the worktree root, so a subfolder discovers the repository that holds it.
  val git = GitBinary()
  val worktree = FileAddress(folder.hostId, git.toplevel(folder))
  DiscoveryResult.DiscoveredRepository(pluginScope, loadRepository(git, worktree))
}
catch (e: CancellationException) {
  // Cancellation is rethrown rather than turned into a failed discovery.
  throw e
}
catch (e: Exception) {
  // Any other error, such as a folder outside any repository, becomes a failure carrying git's
  // message.
  DiscoveryResult.DiscoveryFailed(folder, message(e))
}

/** Reads the repository's state from git again, after a commit, push, pull or other change. */
suspend fun refreshRepository(repository: RepositoryEntity) {
  // A failed git read is logged and leaves the store unchanged, since loadRepository writes only
  // after all its reads.
  repository.withGitOrNotification("refresh") { git -> loadRepository(git, repository.worktree) }
}

/**
 * Reads HEAD, branches with their upstreams, remotes, an operation in progress, changed files and
 * the git user of [worktree], and writes them to its RepositoryEntity (created on first load).
 */
suspend fun loadRepository(git: GitBinary, worktree: FileAddress): RepositoryEntity {
  val headBranch = git.headBranch(worktree)
  // With `-q --verify`, a repository without commits exits non-zero, which gives a null headOid
  // instead of an exception.
  val headOid = git.exec(worktree, "rev-parse", "-q", "--verify", "HEAD^{commit}").takeIf { it.exitCode == 0 }?.stdout?.trim()
  val branches = git.branches(worktree)
  // Commits are read only for branch tips and HEAD, each oid once.
  val commits = git.commits(worktree, (branches.mapNotNull { it.oid?.oid } + listOfNotNull(headOid)).distinct()).associateBy { it.oid }
  val remotes = git.remotes(worktree)
  val gitDir = File(git.gitDir(worktree))
  // Head files are checked in enum order and the first one found wins; a rebase without
  // REBASE_HEAD is still found by its rebase-merge or rebase-apply folder.
  val operation = GitOperation.entries.firstOrNull { File(gitDir, it.headFile).exists() }
    ?: GitOperation.Rebase.takeIf { File(gitDir, "rebase-merge").exists() || File(gitDir, "rebase-apply").exists() }
  val status = git.status(worktree)
  // Without user.name there is no user; a missing email becomes an empty string.
  val user = git.config(worktree, "user.name")?.let { VcsUser(it, git.config(worktree, "user.email").orEmpty()) }

  return change {
    // Matching by worktree makes a refresh update the same entity rather than add another.
    val repo = repositoryOf(worktree) ?: new(RepositoryEntity) {
      it[RepositoryEntity.worktreeAttr] = worktree
      it[RepositoryEntity.authorsAttr] = persistentSetOf()
    }
    // Keying by full refname lets each branch keep its entity across loads.
    val existing = GitBranchEntity.all().filter { it.repository == repo }.associateBy { it.refname }
    val current = branches.map { upsertBranch(repo, existing[it.refname], it, it.oid?.let(commits::get)) }
    val head: GitRefEntity = when {
      // On an unborn branch, HEAD names a branch that git does not list, so an entity without a
      // commit is made for it.
      headBranch != null -> current.firstOrNull { it.refname == headBranch }
        // a branch with no commits yet
        ?: upsertBranch(repo, existing[headBranch], VcsBranch(headBranch, headBranch.removePrefix("refs/heads/"), null, false), null)
      else -> upsertCommit(repo, commits.getValue(Oid(checkNotNull(headOid))))
    }
    repo[RepositoryEntity.headAttr] = head
    // The head is spared because an unborn head branch is not in `current`.
    existing.values.filter { it !in current && it != head }.forEach { delete(it) }
    repo[RepositoryEntity.remotesAttr] = remotes
    repo[RepositoryEntity.inProgressOperationAttr] = operation
    repo[RepositoryEntity.gitUserAttr] = user

    val statuses = FileStatusEntity.all().filter { it.repository == repo }.associateBy { it.address }
    val changed = status.map { entry ->
      val address = FileAddress(worktree.hostId, File(worktree.path, entry.path).path)
      (statuses[address] ?: new(FileStatusEntity) {
        it[FileStatusEntity.addressAttr] = address
        it[FileStatusEntity.repositoryAttr] = repo
      }).also {
        it[FileStatusEntity.stagedAttr] = entry.staged
        it[FileStatusEntity.unstagedAttr] = entry.unstaged
      }
    }
    // Files that git status no longer lists lose their entity.
    statuses.values.filter { it !in changed }.forEach { delete(it) }

    val branchesState = GitBranchesState.all().firstOrNull { it.repository == repo }
      ?: new(GitBranchesState) { it[GitBranchesState.repositoryAttr] = repo }
    branchesState[GitBranchesState.loadedAtAttr] = System.currentTimeMillis()
    repo
  }
}

/**
 * Repository and refname are set only on creation; the other fields are overwritten on each load,
 * and a null commit clears the branch's commit.
 */
private fun ChangeScope.upsertBranch(repo: RepositoryEntity, entity: GitBranchEntity?, branch: VcsBranch, commit: VcsCommit?): GitBranchEntity =
  (entity ?: new(GitBranchEntity) {
    it[GitBranchEntity.repositoryAttr] = repo
    it[GitBranchEntity.refnameAttr] = branch.refname
  }).also {
    it[GitBranchEntity.nameAttr] = branch.name
    it[GitBranchEntity.isRemoteAttr] = branch.isRemote
    it[GitBranchEntity.upstreamNameAttr] = branch.upstream
    it[GitBranchEntity.commitAttr] = commit?.let { c -> upsertCommit(repo, c) }
  }
