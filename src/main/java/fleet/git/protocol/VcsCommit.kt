package fleet.git.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VcsUser(val name: String, val email: String)

/** [authorTime] is in seconds since the epoch, as git prints it. */
@Serializable
data class VcsCommitMeta(val message: String, val author: VcsUser, val authorTime: Long)

@Serializable
data class VcsCommit(val oid: Oid, val parents: List<Oid>, val meta: VcsCommitMeta)

@Serializable
data class VcsGraphNode(val commit: VcsCommit, val logOffset: Long)

/**
 * A page of the log of [ref]: commits whose message contains [text], that touch [path] (a path in
 * the worktree) and whose author matches [author], skipping the first [fromOffset] of them.
 */
@Serializable
data class VcsGraphQuery(
  val ref: GitRef,
  val text: String = "",
  val fromOffset: Long = 0,
  val path: String? = null,
  val author: String? = null,
)

/**
 * [name] is short (`main`, `origin/main`), [refname] full (`refs/heads/main`); [upstream] is the
 * short name of the upstream of a local branch.
 */
@Serializable
data class VcsBranch(
  val refname: String,
  val name: String,
  val oid: Oid?,
  val isRemote: Boolean,
  val upstream: String? = null,
)

@Serializable
enum class GitFileStatus {
  Added, Modified, Deleted, Renamed, Copied, TypeChanged, Untracked, Conflict;

  companion object {
    /** One status letter of `git status --porcelain`; null for unchanged. */
    fun fromLetter(c: Char): GitFileStatus? = when (c) {
      'A' -> Added
      'M' -> Modified
      'D' -> Deleted
      'R' -> Renamed
      'C' -> Copied
      'T' -> TypeChanged
      '?' -> Untracked
      'U' -> Conflict
      else -> null
    }
  }
}

/** The text to show for a failure of a git call. */
fun message(error: Throwable): String = error.message ?: error.toString()
