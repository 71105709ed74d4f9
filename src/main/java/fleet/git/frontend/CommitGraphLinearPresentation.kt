package fleet.git.frontend

import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommit
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import java.util.ArrayDeque

enum class CommitNodeOrder { First, Regular, Last, Only }

/** How a row's graph node is drawn: its place in the graph, and hollow for a merge. */
data class CommitNodePresentation(val kind: CommitNodeOrder, val merge: Boolean) {
  val isMerge: Boolean get() = merge
}

/** A commit from the log, at its offset in the log; a commit looked up by its own hash is a single revision. */
data class FetchedCommit(val commit: VcsCommit, val logOffset: Long, val fetchedAsSingleRevision: Boolean)

/** The rows of a commit list in order, as a persistent list. */
class CommitGraphRows(private val rows: PersistentList<Pair<GitCommitEntity, CommitNodePresentation>>) {
  fun size(): Long = rows.size.toLong()
  fun isEmpty(): Boolean = rows.isEmpty()
  operator fun get(index: Int): Pair<GitCommitEntity, CommitNodePresentation> = rows[index]
  fun last(): Pair<GitCommitEntity, CommitNodePresentation> = rows.last()
  fun lastOrNull(): Pair<GitCommitEntity, CommitNodePresentation>? = rows.lastOrNull()
  fun filter(predicate: (Pair<GitCommitEntity, CommitNodePresentation>) -> Boolean) = rows.filter(predicate)
  fun toList(): List<Pair<GitCommitEntity, CommitNodePresentation>> = rows
  fun addLast(row: Pair<GitCommitEntity, CommitNodePresentation>) = CommitGraphRows(rows.add(row))
  fun removeLast() = CommitGraphRows(rows.removeAt(rows.lastIndex))

  // A persistent list is already cheap to append to and to share, so both forms are this list.
  fun linear(): CommitGraphRows = this
  fun forked(): CommitGraphRows = this
}

/**
 * The rows built so far ([result]), fetched commits not yet turned into rows ([queue]), the ids
 * already shown ([visited]) and the log offset of the last fetched commit ([offset]).
 */
data class CommitGraphLinearPresentation(
  val result: CommitGraphRows,
  val queue: ArrayDeque<FetchedCommit>,
  val visited: PersistentSet<Oid>,
  val offset: Long,
) {
  companion object {
    fun empty(): CommitGraphLinearPresentation =
      CommitGraphLinearPresentation(CommitGraphRows(persistentListOf()), ArrayDeque(), persistentSetOf(), 0L)
  }
}
