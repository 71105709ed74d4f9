/*
 * Tests loadCommits on real repositories: page size, the node kinds at the graph's ends, and the
 * commit hint that puts a revision first.
 */
package fleet.git.frontend

import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.git.protocol.message
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

class CommitLoadingTest {
  /**
   * Each call appends the next page of the list's graph query to its presentation.
   */
  private fun load(list: GitCommitListEntity) = runBlocking { loadCommits(list, logViewPageSize, false) { list.graphQuery() } }
  private fun GitCommitListEntity.kinds() = presentation.result.toList().map { it.second.kind }
  private fun GitCommitListEntity.messages() = presentation.result.toList().map { it.first.meta?.message?.trim() }

  @Test
  fun `a page is at most 100 commits and a short page ends the graph`() {
    val repo = TestRepo().apply { (1..130).forEach { commit("c$it") } }
    val list = runBlocking { change { createCommitList(RulesHost.open(repo)) } }
    load(list)
    assertEquals(100, list.kinds().size)
    // The 100 newest commits load; none is Last, since more remain.
    assertEquals(listOf(CommitNodeOrder.First) + List(99) { CommitNodeOrder.Regular }, list.kinds())
    assertEquals(listOf("c130", "c129"), list.messages().take(2))
    // The remaining 30 form a short page, so the last is Last and loading stops.
    load(list)
    assertEquals(130, list.kinds().size)
    assertEquals(CommitNodeOrder.Last, list.kinds().last())
    assertEquals("c1", list.messages().last())
    assertEquals(false, list.loadingCommits)
    // A call after the end adds nothing.
    load(list)
    assertEquals(130, list.kinds().size)
  }

  @Test
  fun `a one-commit repo is a single Only node`() {
    val repo = TestRepo().apply { commit("only") }
    val list = runBlocking { change { createCommitList(RulesHost.open(repo)) } }
    load(list)
    // A single commit is both first and last, so it is Only.
    assertEquals(listOf(CommitNodeOrder.Only), list.kinds())
  }

  @Test
  fun `the hinted revision comes first`() {
    val repo = TestRepo().apply { commit("old"); commit("new") }
    val old = repo.git("rev-parse", "HEAD~1").trim()
    // The hint puts the older commit first even though HEAD is newer.
    val list = runBlocking { change { createCommitList(RulesHost.open(repo), commitHint = GitRef.Commit(Oid(old))) } }
    load(list)
    assertEquals("old", list.messages().first())
    assertEquals(old, list.presentation.result[0].first.id.oid)
  }
}
