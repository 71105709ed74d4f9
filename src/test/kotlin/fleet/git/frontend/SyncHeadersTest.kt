/*
 * Opens the changes tab on repos in different sync states and checks its Unsynced commits section.
 * When the branch tracks an upstream, it shows ahead and behind counts with a pull and push
 * tooltip. Otherwise it counts local commits and offers a push only where a remote exists.
 */
package fleet.git.frontend

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncHeadersTest {
  /** The sync view of a changes tab on [repo], from its header down. */
  private fun header(repo: TestRepo): String {
    val screen = RulesHost.changesTab(RulesHost.open(repo))
    return screen.substring(screen.indexOf("Unsynced commits"))
  }

  @Test
  fun `with an upstream the header counts both ways`() {
    val repo = TestRepo().apply { commit("one") }
    val bare = repo.remote()
    TestRepo().apply {
      git("fetch", "-q", bare.path, "main"); git("reset", "-q", "--hard", "FETCH_HEAD")
      commit("theirs"); git("push", "-q", bare.path, "HEAD:main")
    }
    repo.commit("mine")
    repo.commit("mine too")
    // Once fetched, origin/main includes theirs, pushed from a second clone. The header then reads
    // ↑2 ↓1: mine and mine too ahead, theirs behind.
    repo.git("fetch", "-q", "origin")
    val header = header(repo)
    assertTrue("UiText \"↑2 ↓1\"" in header, header)
    assertTrue("tooltip=\"Pull 1 commits from origin/main\\nPush 2 commits to origin/main\"" in header, header)
  }

  @Test
  fun `without an upstream the header counts unsynced commits and offers a push only where a remote exists`() {
    val alone = header(TestRepo().apply { commit("one"); commit("two") })
    assertTrue(alone.startsWith("Unsynced commits ↑2\"") && "No remote branches to push to" in alone, alone)
    val repo = TestRepo().apply { commit("one"); remote(); git("checkout", "-q", "-b", "feature"); commit("two") }
    val withRemote = header(repo)
    // The feature branch was never pushed, so only two counts as unsynced, and the remote added by
    // remote() makes a push possible.
    assertTrue("Unsynced commits ↑1\"" in withRemote && "The branch has no upstream branch" in withRemote, withRemote)
    assertTrue("Push 1 commits and set the upstream branch" in withRemote, withRemote)
  }
}
