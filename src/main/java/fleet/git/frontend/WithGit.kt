package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.git.common.GitBinary
import fleet.git.common.GitException
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsGraphQuery
import fleet.git.protocol.message
import fleet.kernel.change
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * Runs [body] with git for [repo]; a call that failed because another git process held a lock
 * file is tried again, up to three times.
 */
suspend fun <T> withGitRetrying(repo: RepositoryEntity, body: suspend (GitBinary) -> T): T {
  val git = GitBinary()
  var attempt = 0
  while (true) {
    try {
      return body(git)
    }
    catch (e: GitException) {
      if (++attempt >= 3 || e.message?.contains(".lock") != true) throw e
      delay(100L * attempt)
    }
  }
}

/** Runs [body] with git; a failure is logged under [title] and gives null. */
suspend fun <T> RepositoryEntity.withGitOrNotification(title: String, body: suspend (GitBinary) -> T): T? =
  try {
    withGitRetrying(this, body)
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Exception) {
    GitLog.logger.error(e, "git $title failed in ${worktree.path}: ${message(e)}")
    null
  }

/** The page of [repo]'s log that [query] asks for. */
fun GitBinary.log(repo: RepositoryEntity, query: VcsGraphQuery, count: Int): Flow<Pair<VcsCommit, Long>> =
  log(repo.worktree, query, count)

/** The commit [oid] of [repo], read from git; null when git does not know it. */
suspend fun revision(git: GitBinary, repo: RepositoryEntity, oid: Oid): VcsCommit? = git.revisionOrNull(repo.worktree, oid.oid)

/** Reads commit [oid] from git into the store. */
suspend fun loadCommit(repo: RepositoryEntity, oid: Oid): GitCommitEntity? =
  withGitRetrying(repo) { git -> revision(git, repo, oid) }?.let { commit -> change { upsertCommit(repo, commit) } }

/** The entity of [commit] in [repo], created or brought up to date with its meta and parents. */
fun ChangeScope.upsertCommit(repo: RepositoryEntity, commit: VcsCommit): GitCommitEntity {
  val entity = repo.findCommit(commit.oid) ?: new(GitCommitEntity) {
    it[GitCommitEntity.idAttr] = commit.oid
    it[GitCommitEntity.repositoryAttr] = repo
  }
  entity[GitCommitEntity.metaAttr] = commit.meta
  entity[GitCommitEntity.parentsAttr] = commit.parents
  entity[GitCommitEntity.parentsLoadedAttr] = true
  return entity
}

/** [address] relative to [worktree], with `/` separators; `.` for the worktree itself. */
fun relativePath(worktree: FileAddress, address: FileAddress): String =
  File(worktree.path).toPath().relativize(File(address.path).toPath()).joinToString("/").ifEmpty { "." }

fun relativePath(repo: RepositoryEntity, address: FileAddress): String = relativePath(repo.worktree, address)
