/*
 * Drives the history tab's filters on a repo with a root commit, an origin remote, a commit under
 * src and an extra branch zz. A path outside the repo marks the path field as an error and leaves
 * both commits listed. The path src keeps only the commit that touched it. The branch menu lists
 * main (HEAD), zz, then origin/main.
 */
package fleet.git.frontend

import fleet.frontend.Host
import fleet.frontend.navigation.navigate
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryFiltersTest {
  /**
   * Collects commit subjects in screen order. Only UiText nodes printed with color=textPrimary
   * count, so labels in other colors are skipped.
   */
  private fun commits(screen: String) = Regex("UiText \"([^\"]*)\" color=textPrimary").findAll(screen).map { it.groupValues[1] }.toList()

  @Test
  fun `a path outside the repo is an error, a path keeps the commits touching it, branches list local then remote`() = runBlocking {
    val repo = TestRepo().apply { commit("first", "a.txt" to "a\n") }
    repo.remote()
    repo.commit("in src", "src/b.txt" to "b\n")
    repo.git("branch", "zz")
    RulesHost.open(repo)
    val composition = Host.composition(navigate(gitHistoryTabTypeId, GitHistoryTabLocation.Repository(RulesHost.address(repo))))
    suspend fun settle() = RulesHost.scope.awaitIdle().let { composition.settle() }
    settle()
    composition.click("Path: All")
    settle()
    composition.type("Path", "/etc")
    val outside = settle()
    assertTrue("TextInput \"/etc\" title=Path style=error" in outside, outside)
    assertEquals(listOf("in src", "first"), commits(outside))
    composition.type("Path", "src")
    val filtered = settle()
    assertTrue("GhostButton \"Path: src\"" in filtered && "ListItem\n                    UiText \"src\"" in filtered, filtered)
    assertEquals(listOf("in src"), commits(filtered))
    composition.click("Branch: main")
    val branches = settle().substringAfter("UiText \"Branch\"")
    assertEquals(listOf("main (HEAD)", "zz", "origin/main"), Regex("UiText \"([^\"]*)\"\n").findAll(branches).map { it.groupValues[1] }.take(3).toList())
  }
}
