package fleet.git.common

import fleet.api.FileAddress
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsBranch
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsCommitMeta
import fleet.git.protocol.VcsGraphQuery
import fleet.git.protocol.VcsUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** git exited with [exitCode]; the message is what it printed to stderr. */
class GitException(val args: List<String>, val exitCode: Int, message: String) : Exception(message)

class GitProcessResult(val exitCode: Int, val stdout: String, val stderr: String)

/** A changed file of the worktree; [path] is relative to it. */
data class GitStatusEntry(val path: String, val staged: GitFileStatus?, val unstaged: GitFileStatus?)

/** One line of `git blame --porcelain`; [line] is 0-based in the blamed text. */
data class GitBlameLine(val line: Int, val commit: Oid, val author: VcsUser, val authorTime: Long)

/** Runs the `git` program in a worktree and parses what it prints. */
class GitBinary(
  private val executable: String = "git",
  private val cancellationToken: GitCancellationToken? = null,
) {
  /** Runs git in [worktree]; [input] goes to its stdin. Does not throw on a non-zero exit. */
  suspend fun exec(worktree: FileAddress, vararg args: String, input: String? = null): GitProcessResult = runInterruptible(Dispatchers.IO) {
    val process = ProcessBuilder(listOf(executable, "-c", "core.quotepath=off") + args)
      .directory(File(worktree.path))
      .apply { environment()["GIT_TERMINAL_PROMPT"] = "0"; environment()["LC_ALL"] = "C" }
      .start()
    try {
      var stderr = ""
      val errReader = thread { stderr = process.errorStream.readBytes().toString(Charsets.UTF_8) }
      var stdout = ""
      val outReader = thread { stdout = process.inputStream.readBytes().toString(Charsets.UTF_8) }
      process.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } }
      while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
        if (cancellationToken?.isCancelled() == true) throw CancellationException("git ${args.firstOrNull()} cancelled")
      }
      outReader.join()
      errReader.join()
      GitProcessResult(process.exitValue(), stdout, stderr)
    }
    finally {
      process.destroy()
    }
  }

  /** Runs git in [worktree] and gives its stdout; throws [GitException] on a non-zero exit. */
  suspend fun run(worktree: FileAddress, vararg args: String, input: String? = null): String = runChecked(worktree, args, input).stdout

  private suspend fun runChecked(worktree: FileAddress, args: Array<out String>, input: String? = null): GitProcessResult {
    val result = exec(worktree, *args, input = input)
    if (result.exitCode != 0) {
      throw GitException(args.toList(), result.exitCode, result.stderr.trim().ifEmpty { "git ${args.firstOrNull()} failed with exit code ${result.exitCode}" })
    }
    return result
  }

  /** The top folder of the worktree that holds [folder]. */
  suspend fun toplevel(folder: FileAddress): String = run(folder, "rev-parse", "--show-toplevel").trim()

  suspend fun gitDir(worktree: FileAddress): String = run(worktree, "rev-parse", "--absolute-git-dir").trim()

  /** The full name of the branch HEAD is on (`refs/heads/main`), or null when HEAD is detached. */
  suspend fun headBranch(worktree: FileAddress): String? =
    exec(worktree, "symbolic-ref", "-q", "HEAD").takeIf { it.exitCode == 0 }?.stdout?.trim()

  /** The commit [text] names, or null when it names none. */
  suspend fun revisionOrNull(worktree: FileAddress, text: String): VcsCommit? {
    val oid = exec(worktree, "rev-parse", "--verify", "-q", "$text^{commit}").takeIf { it.exitCode == 0 }?.stdout?.trim()
    return oid?.let { commits(worktree, listOf(it)).firstOrNull() }
  }

  /** The commits [revisions] name, in that order. */
  suspend fun commits(worktree: FileAddress, revisions: List<String>): List<VcsCommit> =
    if (revisions.isEmpty()) emptyList()
    else parseCommits(run(worktree, "log", "--no-walk=unsorted", "-z", LOG_FORMAT, *revisions.toTypedArray(), "--"))

  suspend fun isAncestor(worktree: FileAddress, oid: String, ref: String): Boolean {
    val result = exec(worktree, "merge-base", "--is-ancestor", oid, ref)
    return when (result.exitCode) {
      0 -> true
      1 -> false
      else -> throw GitException(listOf("merge-base", oid, ref), result.exitCode, result.stderr.trim())
    }
  }

  /**
   * The log of [query]'s ref, newest first: [count] commits after the first `fromOffset`, each with
   * its offset in the whole filtered log.
   */
  fun log(worktree: FileAddress, query: VcsGraphQuery, count: Int): Flow<Pair<VcsCommit, Long>> = flow {
    val args = buildList {
      add("log"); add("-z"); add(LOG_FORMAT); add("--fixed-strings")
      add("--skip=${query.fromOffset}"); add("-n"); add(count.toString())
      if (query.text.isNotEmpty()) { add("--grep=${query.text}"); add("--regexp-ignore-case") }
      query.author?.let { add("--author=$it") }
      add(query.ref.toGit())
      add("--")
      query.path?.let { add(it) }
    }
    parseCommits(run(worktree, *args.toTypedArray())).forEachIndexed { i, commit -> emit(commit to query.fromOffset + i) }
  }.flowOn(Dispatchers.IO)

  /** Local branches and remote-tracking branches (without `origin/HEAD`), with the upstream of each local one. */
  suspend fun branches(worktree: FileAddress): List<VcsBranch> =
    run(worktree, "for-each-ref", "--format=%(refname)%00%(refname:short)%00%(objectname)%00%(upstream:short)%00%(symref)", "refs/heads", "refs/remotes")
      .lines().filter { it.isNotEmpty() }.mapNotNull { line ->
        val (refname, name, oid, upstream, symref) = line.split('\u0000')
        if (symref.isNotEmpty()) null
        else VcsBranch(refname, name, Oid(oid), refname.startsWith("refs/remotes/"), upstream.ifEmpty { null })
      }

  suspend fun remotes(worktree: FileAddress): List<String> = run(worktree, "remote").lines().filter { it.isNotBlank() }

  /** A config value, or null when it is not set. */
  suspend fun config(worktree: FileAddress, key: String): String? =
    exec(worktree, "config", "--get", key).takeIf { it.exitCode == 0 }?.stdout?.trim()

  /** Changed, untracked and conflicted files. */
  suspend fun status(worktree: FileAddress): List<GitStatusEntry> {
    val fields = run(worktree, "status", "--porcelain=v1", "-z", "--untracked-files=all").split('\u0000')
    val result = ArrayList<GitStatusEntry>()
    var i = 0
    while (i < fields.size) {
      val field = fields[i++]
      if (field.length < 4) continue
      val x = field[0]
      val y = field[1]
      // a rename or copy is followed by its source path
      if (x == 'R' || x == 'C' || y == 'R' || y == 'C') i++
      val conflict = x == 'U' || y == 'U' || (x == y && (x == 'A' || x == 'D'))
      result += when {
        conflict -> GitStatusEntry(field.substring(3), GitFileStatus.Conflict, GitFileStatus.Conflict)
        x == '?' -> GitStatusEntry(field.substring(3), null, GitFileStatus.Untracked)
        else -> GitStatusEntry(field.substring(3), GitFileStatus.fromLetter(x), GitFileStatus.fromLetter(y))
      }
    }
    return result
  }

  /** The text of [path] (relative to the worktree) at [revision], or null when the file is not there. */
  suspend fun show(worktree: FileAddress, revision: String, path: String): String? {
    if (exec(worktree, "cat-file", "-e", "$revision:$path").exitCode != 0) return null
    return run(worktree, "show", "$revision:$path")
  }

  /**
   * Blame of [path] at [revision] (the worktree file when null), or of [contents] when given (the
   * text of an editor, for instance).
   */
  suspend fun blame(worktree: FileAddress, path: String, revision: String? = null, contents: String? = null): List<GitBlameLine> {
    val args = buildList {
      add("blame"); add("--porcelain")
      if (contents != null) { add("--contents"); add("-") }
      revision?.let { add(it) }
      add("--"); add(path)
    }
    val out = run(worktree, *args.toTypedArray(), input = contents)
    val infos = HashMap<String, MutableMap<String, String>>()
    val result = ArrayList<GitBlameLine>()
    var header: List<String>? = null
    for (line in out.lines()) {
      if (line.startsWith("\t")) {
        val (oid, _, final) = header ?: continue
        val info = infos.getValue(oid)
        val author = VcsUser(info["author"].orEmpty(), info["author-mail"].orEmpty().removeSurrounding("<", ">"))
        result += GitBlameLine(final.toInt() - 1, Oid(oid), author, info["author-time"]?.toLongOrNull() ?: 0L)
        header = null
      }
      else if (header == null) {
        header = line.split(' ').takeIf { it.size >= 3 }
        header?.let { infos.getOrPut(it[0]) { HashMap() } }
      }
      else {
        val key = line.substringBefore(' ')
        infos.getValue(header[0])[key] = line.substringAfter(' ', "")
      }
    }
    return result
  }

  /**
   * Commits [paths] (relative to the worktree; added, changed or deleted) as they are in the
   * worktree, leaving other staged changes out; with no paths, commits the index. Gives the new HEAD.
   */
  suspend fun commit(worktree: FileAddress, message: String, paths: List<String>, amend: Boolean = false): Oid {
    if (paths.isNotEmpty()) run(worktree, "add", "-A", "--", *paths.toTypedArray())
    val args = buildList {
      add("commit"); add("-F"); add("-")
      if (amend) add("--amend")
      if (paths.isNotEmpty()) { add("--only"); add("--"); addAll(paths) }
    }
    run(worktree, *args.toTypedArray(), input = message)
    return Oid(run(worktree, "rev-parse", "HEAD").trim())
  }

  /**
   * Pushes the current branch, or [branch] to [remote]; [setUpstream] makes that the branch's
   * upstream. Gives what git printed.
   */
  suspend fun push(worktree: FileAddress, remote: String? = null, branch: String? = null, setUpstream: Boolean = false): String =
    runChecked(worktree, listOfNotNull("push", "-u".takeIf { setUpstream }, remote, branch).toTypedArray()).let { it.stdout + it.stderr }

  /** Pulls the upstream of the current branch (or [branch] of [remote]) into it, merging. Gives what git printed. */
  suspend fun pull(worktree: FileAddress, remote: String? = null, branch: String? = null): String =
    runChecked(worktree, listOfNotNull("pull", "--no-rebase", "--no-edit", remote, branch).toTypedArray()).let { it.stdout + it.stderr }

  private fun parseCommits(out: String): List<VcsCommit> = out.split('\u0000').filter { it.isNotBlank() }.map { record ->
    val f = record.trimStart('\n').split('\u001f', limit = 6)
    VcsCommit(
      Oid(f[0]),
      f[1].split(' ').filter { it.isNotEmpty() }.map(::Oid),
      VcsCommitMeta(f[5].trimEnd('\n'), VcsUser(f[2], f[3]), f[4].toLong()),
    )
  }

  private companion object {
    const val LOG_FORMAT = "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%B"
  }
}
