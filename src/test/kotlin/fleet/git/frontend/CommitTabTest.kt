/*
 * Checks that a history row keeps its own commit after a row above it is removed. Four commits are
 * listed, and the third commit's entity is deleted. Clicking "first" must then open a tab naming
 * first and not second.
 */
package fleet.git.frontend

import fleet.frontend.Host
import fleet.frontend.navigation.navigate
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A click on a history row opens that row's commit. */
class CommitTabTest {
  @Test
  fun `a row opens its own commit when a row above it is gone`() = runBlocking {
    val repo = TestRepo().apply { commit("first"); commit("second"); commit("third"); commit("fourth") }
    RulesHost.open(repo)
    val composition = Host.composition(navigate(gitHistoryTabTypeId, GitHistoryTabLocation.Repository(RulesHost.address(repo))))
    suspend fun settle() = RulesHost.scope.awaitIdle().let { composition.settle() }
    settle()
    change { delete(GitCommitEntity.all().single { it.meta?.message?.trim() == "third" }) }
    assertTrue("UiText \"third\"" !in settle())
    composition.click("first")
    settle()
    // The last tab is the one the click just opened.
    val tab = Host.tabs.last().toString()
    assertTrue("first" in tab && "second" !in tab, tab)
  }
}
