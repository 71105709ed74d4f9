/*
 * Tests the branches popup items built by discovering real test repositories: how many local
 * branches are listed, the header on a detached head, the only action during a merge, and a failed
 * discovery.
 */
package fleet.git.frontend

import fleet.frontend.icons.IconKeys
import fleet.git.frontend.GitBranchesPopupItem.RepositoryBranchesHeader
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue

class BranchesPopupTest {
  /**
   * Each call discovers again, so git changes made between assertions are seen.
   */
  private fun discover(repo: TestRepo) = runBlocking { discoverRepository(RulesHost.scope, RulesHost.address(repo)) }
  private fun texts(repo: TestRepo) = discover(repo).items(withHeader = true).map { it.text }

  @Test
  fun `more than four other local branches show three and a submenu, four show all`() {
    val repo = TestRepo().apply { commit("one"); (1..5).forEach { git("branch", "b$it") } }
    // The rows start with the repository folder's name, then "New Branch…" and the current branch.
    val head = listOf(repo.dir.name, "New Branch…", "main")
    // Five other branches: three are shown, then a submenu.
    assertEquals(head + listOf("b1", "b2", "b3", "More Local Branches"), texts(repo))
    repo.git("branch", "-D", "b5")
    assertEquals(head + listOf("b1", "b2", "b3", "b4"), texts(repo))
  }

  @Test
  fun `a detached head warns in the header`() {
    val repo = TestRepo().apply { commit("one"); git("checkout", "-q", "--detach") }
    val oid = repo.git("rev-parse", "HEAD").trim()
    // The header shows the full oid and a warning icon.
    assertEquals(RepositoryBranchesHeader(repo.dir.name, "HEAD detached at $oid", IconKeys.warning), discover(repo).items(true).first())
  }

  @Test
  fun `a merge in progress offers only resolving its conflicts`() {
    val repo = RulesHost.mergeConflict()
    assertEquals(listOf("${repo.dir.name}: Merging", "Resolve Conflicts…"), texts(repo))
  }

  @Test
  fun `a failed discovery shows only its header, with git's message`() {
    val result = runBlocking { discoverRepository(RulesHost.scope, fleet.api.FileAddress("local", Files.createTempDirectory("plain").toString())) }
    val header = result.items(withHeader = true).single() as RepositoryBranchesHeader
    assertEquals("Failed to detect git" to IconKeys.error, header.text to header.icon)
    assertTrue(header.tooltip!!.contains("not a git repository"), header.tooltip)
    // Without a header, a failed discovery gives no items at all.
    assertEquals(emptyList<GitBranchesPopupItem>(), result.items(withHeader = false))
  }
}
